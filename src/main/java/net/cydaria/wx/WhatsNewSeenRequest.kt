/*
 * Tells the server that the Android client has seen the what's-new content for a build number,
 * posting a small JSON body on the IO dispatcher and returning the raw reply.
 */
package net.cydaria.wx

import okhttp3.RequestBody.Companion.toRequestBody

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun Api.whatsNewSeen(build: Int): String = withContext(Dispatchers.IO) {
    execute(
        request("/api/whats-new/seen")
            .post(
                JSONObject()
                    .put("platform", "android")
                    .put("build", build)
                    .toString()
                    .toRequestBody(Api.JSON)
            )
            .build()
    )
}
