/*
 * Removes a phone card through the API and reports the result through state that the caller owns.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState

/**
 * A coroutine that removes the phone card [cardId] through the API, reports a
 * failure in [msg] and then clears the busy flag.
 */
internal class RemovePhoneCoroutine(
    private val prefs: Prefs,
    private val cardId: String,
    private val onDone: () -> Unit,
    private val msg: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // onDone runs only if the removal succeeds. A failure with no message gets fixed text, and
        // finally clears busy on both paths.
        try { Api(prefs).removePhone(cardId); onDone() } catch (e: Exception) { msg.value = e.message ?: "Couldn't remove the card." } finally { busy.value = false }
    }
}
