/*
 * A red Remove button for the alerts tab that deletes the given alert ids. On click it clears
 * askDelete, then passes the ids, the "delete" action and all the tab's shared state to
 * alertsTabChange.
 */
package net.cydaria.wx

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds no state of its own: every field is owned by the caller and only read or written here.
 */
internal class AlertsTabDeleteButton(
    private val scope: CoroutineScope,
    private val prefs: Prefs,
    private val onChanged: () -> Unit,
    private val ids: List<String>,
    private val askDelete: MutableState<List<String>?>,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val hidden: MutableState<Set<String>>,
    private val picked: MutableState<Set<String>>,
    private val archived: MutableState<List<JSONObject>>,
    private val archivedCount: MutableIntState,
    private val showArchived: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // askDelete is set to null before alertsTabChange starts, so it is already cleared
        // whatever that call does.
        TextButton(
            onClick = {
                askDelete.value = null
                alertsTabChange(scope, busy, msg, prefs, onChanged, hidden, picked,
                    archived, archivedCount, showArchived, "delete", ids)
            },
        ) { Text("Remove", color = Color.Red) }
    }
}
