/*
 * Posts a signup form as JSON through Api and reports the outcome into Compose state, clearing
 * busy whether or not the call throws.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendSignup(openedAt: Long, prefs: Prefs, server: String, name: MutableState<String>, email: MutableState<String>, phone: MutableState<String>, gmrs: MutableState<String>, ham: MutableState<String>, addr: MutableState<String>, msg: MutableState<String>, done: MutableState<Boolean>, busy: MutableState<Boolean>) {
    try {
        // elapsed_ms counts milliseconds since openedAt, so a form opened at 1000 and sent at 4500
        // gives 3500.
        val body = JSONObject()
            .put("full_name", name.value).put("email", email.value).put("phone", phone.value)
            .put("gmrs_call", gmrs.value).put("ham_call", ham.value).put("address", addr.value)
            .put("website", "").put("elapsed_ms", System.currentTimeMillis() - openedAt)
        msg.value = Api(prefs).signup(server, body)
        // Reached only if signup didn't throw; a failure instead puts its message, or the fallback
        // text, in msg.
        done.value = true
    } catch (e: Exception) { msg.value = e.message ?: "Couldn't send the request." } finally { busy.value = false }
}
