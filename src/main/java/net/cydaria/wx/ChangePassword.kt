/*
 * Posts the current and new password to /api/password off the caller's thread and returns the raw
 * reply text, not parsed JSON.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Change own password; sends the current and the new one. */
internal suspend fun Api.changePassword(current: String, new: String): String = withContext(Dispatchers.IO) {
    val j = JSONObject().put("current", current).put("new", new)
    execute(request("/api/password").post(j.toString().toRequestBody(Api.JSON)).build())
}
