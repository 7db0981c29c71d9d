/*
 * Saves the toggle, on, as the "faa" alert type through Api; note becomes empty on success,
 * otherwise it carries the exception message.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState

/** Saves the FAA Alert setting on the server; failures reported. */
internal suspend fun saveFaaAlertNote(prefs: Prefs, on: Boolean, note: MutableState<String>) {
    note.value = try {
        Api(prefs).saveAlertType("faa", on)
        ""
    } catch (e: Exception) {
        "Couldn't save: ${e.message ?: "error"}"
    }
}
