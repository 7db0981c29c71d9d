/*
 * Turns one alert type on or off through the same alert-types endpoint that saveAlertScope uses,
 * and returns the parsed reply.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** User alert type on or off.
 *
 * PUTs `{id: on}` to the alert types and returns the server's reply.
 */
suspend fun Api.saveAlertType(id: String, on: Boolean): JSONObject = withContext(Dispatchers.IO) {
    // For example, id "a1" with on true sends {"a1":true}.
    val data = JSONObject().put(id, on)
    JSONObject(execute(request("/api/me/alert-types")
        .put(data.toString().toRequestBody(Api.JSON)).build()))
}
