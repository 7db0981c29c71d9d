/*
 * Deletes one list through Api and reports the result in msg. onChanged runs only on success, and
 * confirmDelete is cleared either way, which ends the pending confirmation.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class DeleteListAction(
    private val prefs: Prefs,
    private val list: JSONObject,
    private val onChanged: () -> Unit,
    private val msg: MutableState<String>,
    private val confirmDelete: MutableState<JSONObject?>,
) {
    suspend fun run() {
        try {
            Api(prefs).deleteList(list.optString("id"))
            msg.value = "List deleted."
            onChanged()
        } catch (e: Exception) {
            // An exception without a message falls back to fixed text.
            msg.value = e.message ?: "Couldn't delete the list."
        }
        confirmDelete.value = null
    }
}
