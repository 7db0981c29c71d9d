/*
 * Posts answer a against the question's id and swallows any exception, so the caller never sees a
 * failure.
 */
package net.cydaria.wx

import org.json.JSONObject

/**
 * Send the verify answer back to the server. Failures are ignored.
 */
suspend fun mainScreenVerifyAnswer(
    prefs: Prefs,
    q: JSONObject,
    a: String,
) {
    try { Api(prefs).verifyAnswer(q.optString("id"), a) } catch (_: Exception) {}
}
