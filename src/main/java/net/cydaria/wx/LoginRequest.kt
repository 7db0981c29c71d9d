/*
 * Signs a user in against a server they choose: the address is cleaned and checked, a JSON body is
 * posted to its /api/login through execute(), and the reply decides the outcome. A normal reply
 * stores token, username and role in prefs and returns must_change. An MFA reply throws
 * MfaRequired and leaves prefs pointed at the new server, so loginMfa() must be called next.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sign-in. Returns the server's must_change flag. The server address must
 * start with https://. It is saved to prefs before the request and the
 * previous one is restored if the request fails.
 *
 * Two-factor: the request declares `caps: ["mfa"]`. When the server answers
 * with mfa_required, no token is stored, the new server stays in prefs (the
 * MFA call needs it) and MfaRequired carries the mfa_token, so the caller
 * can finish with loginMfa() and the user's code.
 */
suspend fun Api.login(server: String, username: String, password: String): Boolean =
    withContext(Dispatchers.IO) {
        val s = server.trim().trimEnd('/')
        // This check throws IllegalArgumentException before prefs are touched, so a rejected
        // address never replaces the saved server.
        require(s.startsWith("https://")) { "The server address must start with https://" }
        val data = JSONObject().put("username", username.trim()).put("password", password)
            .put("client", "app")
            .put("caps", JSONArray().put("mfa"))
        val req = Request.Builder().url("$s/api/login")
            .post(data.toString().toRequestBody(Api.JSON)).build()
        // Switch prefs to the new server for the request; restore the
        // previous one if the request fails.
        val p = prefs
        val savedServer = p.server
        p.server = s
        val r = try {
            JSONObject(execute(req))
        } catch (e: Exception) { p.server = savedServer; throw e }
        if (r.optBoolean("mfa_required")) throw MfaRequired(
            r.getString("mfa_token"), r.optString("username")
        )
        p.token = r.getString("token")
        p.username = r.optString("username")
        // A missing role defaults to "user", and a missing must_change to false.
        p.role = r.optString("role", "user")
        r.optBoolean("must_change", false)
    }
