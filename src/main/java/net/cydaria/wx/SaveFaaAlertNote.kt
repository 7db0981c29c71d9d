/*
 * Saves c as the "faa" alert type through Api; note becomes empty on success, otherwise it carries
 * the exception message.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState

/** Saves the FAA Alert setting on the server; failures reported. */
internal suspend fun saveFaaAlertNote(prefs: Prefs, c: Boolean, note: MutableState<String>) {
    note.value = try {
        Api(prefs).saveAlertType("faa", c)
        ""
    } catch (e: Exception) {
        "Couldn't save: ${e.message ?: "error"}"
    }
}
