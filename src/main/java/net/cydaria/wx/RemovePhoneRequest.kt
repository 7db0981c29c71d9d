/*
 * Sends a device removal for one card id and hands back the reply text unparsed.
 */
package net.cydaria.wx

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/** Removes a phone device by its card id; returns the server's raw reply. */
suspend fun Api.removePhone(cardId: String): String = withContext(Dispatchers.IO) {
    // Encoding keeps the id inside one path segment, e.g. "a/b" is sent as "a%2Fb".
    val id = URLEncoder.encode(cardId, "UTF-8")
    // The body is an empty JSON object.
    execute(request("/api/devices/$id/remove")
        .post("{}".toRequestBody(Api.JSON)).build())
}
