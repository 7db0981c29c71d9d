/*
 * Makes the same call as mainScreenVerifyAnswer with the fixed answer "not_sure", swallowing
 * exceptions.
 */
package net.cydaria.wx

import org.json.JSONObject

/** Answers the verify prompt with "not_sure". */
suspend fun mainScreenNotSure(
    prefs: Prefs,
    q: JSONObject,
) {
    try { Api(prefs).verifyAnswer(q.optString("id"), "not_sure") } catch (_: Exception) {}
}
