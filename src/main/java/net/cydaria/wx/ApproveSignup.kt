/*
 * Approves a pending signup by posting a username and role to a path built from the signup id,
 * then parses the reply as a JSON object.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Approve a pending signup. Body: username and role. */
internal suspend fun Api.approveSignup(username: String, role: String, id: String): JSONObject = withContext(Dispatchers.IO) {
    val j = JSONObject().put("username", username).put("role", role)
    JSONObject(execute(request("/api/admin/signups/$id/approve")
        .post(j.toString().toRequestBody(Api.JSON)).build()))
}
