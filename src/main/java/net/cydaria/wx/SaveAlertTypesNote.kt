/*
 * Sends the toggle, on, to Api.saveAlertTypes; note ends empty on success, or holds
 * "Couldn't save: " plus the message or "error".
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState

/** One alert-types toggle change on the server; the outcome goes to [note]
 *  (empty on success, the error on failure). */
internal suspend fun saveAlertTypesNote(prefs: Prefs, on: Boolean, note: MutableState<String>) {
    note.value = try {
        Api(prefs).saveAlertTypes(on)
        ""
    } catch (e: Exception) {
        "Couldn't save: ${e.message ?: "error"}"
    }
}
