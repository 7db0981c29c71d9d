/*
 * Sends id and the nullable where to Api.saveAlertScope; any exception becomes a "Couldn't save"
 * note, with "error" when its message is null.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState

/** One alert-scope change on the server; the outcome goes to [note]
 *  (empty on success, the error on failure). */
internal suspend fun saveAlertScopeNote(
    prefs: Prefs, id: String, where: String?, note: MutableState<String>,
) {
    note.value = try {
        Api(prefs).saveAlertScope(id, where)
        ""
    } catch (e: Exception) {
        "Couldn't save: ${e.message ?: "error"}"
    }
}
