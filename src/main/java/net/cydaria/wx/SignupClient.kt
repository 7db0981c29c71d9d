/*
 * The site signup request that submitSignup sends: one JSON POST of the form's fields to the
 * server's signup endpoint, returning the raw reply; parseSignupStrict reads that reply.
 */
package net.cydaria.wx

import org.json.JSONObject

object SignupClient {
    /** Blocking; call it off the main thread. Network failures throw. */
    fun signup(
        siteId: Long, pwsId: String, email: String, firstName: String, phone: String,
        company: String, message: String, zipCode: String, siteLabel: String,
        server: String = Prefs.DEFAULT_SERVER,
    ): String {
        val body = JSONObject()
            .put("site_id", siteId).put("pws_id", pwsId).put("email", email)
            .put("first_name", firstName).put("phone", phone).put("company", company)
            .put("message", message).put("zip", zipCode).put("site_label", siteLabel)
        return FireHttp.postJsonBlocking(FireUrls.signup(server), body.toString())
    }
}

/**
 * Strict reading of a signup reply: success only for a JSON object whose "ok" is the boolean true.
 * The message is the reply's "message" (or "error"), else a fixed text.
 */
fun parseSignupStrict(raw: String): Pair<Boolean, String> {
    val o = try { JSONObject(raw) } catch (_: Exception) {
        return false to "Unexpected reply from the server. Please try again."
    }
    val ok = o.opt("ok") == true
    val msg = o.optString("message").ifBlank { o.optString("error") }.ifBlank {
        if (ok) "Thanks — your request was sent." else "Signup failed. Please try again."
    }
    return ok to msg
}
