/*
 * Stores the user's location mode with a PUT and returns the parsed reply.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Saves the location mode; the zip is only sent in "zip" mode. */
suspend fun Api.setLocationMode(mode: String, zip: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().put("mode", mode)
    // Any other mode sends only {"mode": mode}, and the zip argument is dropped.
    if (mode == "zip") body.put("zip", zip)
    JSONObject(execute(request("/api/me/location-mode")
        .put(body.toString().toRequestBody(Api.JSON)).build()))
}
