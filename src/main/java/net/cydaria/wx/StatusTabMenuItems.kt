/*
 * Builds the overflow menu entries for one site card. "Edit site" and "Edit frequencies" are
 * always shown, and "Delete site" appears only while canDelete allows it for this id. Each entry
 * closes the menu by clearing the shared menu flag, then stores its target in the matching state
 * holder (editing, radioEdit or deleting).
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class StatusTabMenuItems(
    private val site: JSONObject,
    private val id: String,
    private val name: String,
    private val menu: MutableState<Boolean>,
    private val editing: MutableState<JSONObject?>,
    private val radioEdit: MutableState<String?>,
    private val movingById: Map<String, JSONObject>,
    private val siteById: Map<String, JSONObject>,
    private val prefs: Prefs,
    private val isAdmin: MutableState<Boolean>,
    private val deleting: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Remembered with site as the key, so the click lambda is rebuilt only when a different
        // site object is passed in.
        val onEdit: () -> Unit = remember(site) { { menu.value = false; editing.value = site } }
        DropdownMenuItem(text = { Text("Edit site") }, onClick = onEdit)
        // Takes the "id" field from the site JSON itself, not the id constructor parameter.
        val onRadioEdit: () -> Unit = remember(site) { { menu.value = false; radioEdit.value = site.optString("id") } }
        DropdownMenuItem(text = { Text("Edit frequencies") }, onClick = onRadioEdit)
        // Evaluated again on every recomposition, so the delete entry appears or disappears as
        // permissions or site data change.
        if (canDelete(movingById, siteById, prefs, isAdmin, id)) {
            val onDelete: () -> Unit = remember(id, name) { { menu.value = false; deleting.value = Pair(id, name) } }
            DropdownMenuItem(text = { Text("Delete site") }, onClick = onDelete)
        }
    }
}
