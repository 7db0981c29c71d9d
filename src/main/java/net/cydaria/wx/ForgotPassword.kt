/*
 * Requests a password reset from a server address the user typed, so it builds the full URL itself
 * with Request.Builder instead of request().
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Ask the server for a password reset link at the given server address.
 *  Returns the note the server sends, or a default one. */
internal suspend fun Api.forgotPassword(server: String, emailOrUser: String): String = withContext(Dispatchers.IO) {
    val base = server.trim().trimEnd('/')
    require(base.startsWith("https://")) { "The server address must start with https://" }
    val j = JSONObject().put("email", emailOrUser.trim())
    val req = Request.Builder().url("$base/api/password/forgot")
        .post(j.toString().toRequestBody(Api.JSON)).build()
    val body = execute(req)
    // If the reply has no note key, the fixed fallback text is returned instead.
    JSONObject(body).optString("note", "If an account matches, we emailed it a link.")
}
