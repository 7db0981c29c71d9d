/*
 * Completes a sign-in that login() interrupted with MfaRequired, posting the mfa token and the
 * user's code to the server still held in prefs.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Finish an MFA login: token from the MfaRequired throwable + the user's
 *  code. Same prefs update as login()'s success. */
suspend fun Api.loginMfa(mfaToken: String, code: String): Boolean = withContext(Dispatchers.IO) {
    // The code is trimmed and the token is sent unchanged.
    val data = JSONObject().put("mfa_token", mfaToken).put("code", code.trim())
        .put("client", "app")
    // prefs.server must still hold the address login() saved.
    val r = JSONObject(execute(Request.Builder().url("${prefs.server}/api/login/mfa")
        .post(data.toString().toRequestBody(Api.JSON)).build()))
    val p = prefs
    p.token = r.getString("token"); p.username = r.optString("username")
    p.role = r.optString("role", "user")
    r.optBoolean("must_change", false)
}
