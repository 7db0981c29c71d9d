/*
 * Changes where one alert type applies by sending a PUT to the shared alert-types endpoint, and
 * returns the parsed reply.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sets the scope of one alert type.
 *
 * PUTs `{"scope": {id: where}}` to the alert types and returns the
 * server's reply.
 */
suspend fun Api.saveAlertScope(id: String, where: String?): JSONObject = withContext(Dispatchers.IO) {
    // For example, id "a1" and where "x" send {"scope":{"a1":"x"}}, which saveAlertType's flat
    // body never contains.
    val data = JSONObject().put("scope", JSONObject().put(id, where))
    JSONObject(execute(request("/api/me/alert-types")
        .put(data.toString().toRequestBody(Api.JSON)).build()))
}
