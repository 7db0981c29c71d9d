/*
 * Records on the server that the Android tour finished, and returns the parsed reply.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Reports that the tour was seen on Android and whether it was skipped;
 *  returns the server's reply. */
suspend fun Api.tourSeen(skipped: Boolean): JSONObject = withContext(Dispatchers.IO) {
    // seen is always true, and skipped tells a tour the user skipped apart from one they finished.
    val body = JSONObject().put("platform", "android").put("seen", true).put("skipped", skipped)
    JSONObject(execute(request("/api/me/tour")
        .post(body.toString().toRequestBody(Api.JSON)).build()))
}
