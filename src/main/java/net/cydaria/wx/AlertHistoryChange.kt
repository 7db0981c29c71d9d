/*
 * Posts one action with a list of alert history IDs to /api/alerts/history on the IO dispatcher
 * and parses the reply as JSON.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// ---------- alerts ----------
/** Apply `action` to the alert history entries with the given `ids`. */
internal suspend fun Api.alertHistoryChange(action: String, ids: List<String>): JSONObject = withContext(Dispatchers.IO) {
    // An empty ids list is still sent, as an empty array.
    val j = JSONObject().put("action", action).put("ids", JSONArray(ids))
    JSONObject(execute(request("/api/alerts/history").post(j.toString().toRequestBody(Api.JSON)).build()))
}
