/*
 * The Alerts tab: the alert history read from the server, newest first, with the archived alerts
 * behind a toggle. A tap on a row opens its AlertDetailDialog; checkboxes pick rows, and Remove
 * asks before alertsTabChange sends the picked ids to the server. Removed ids stay hidden until
 * the next read, which runs after every change and every new summary. A 401 on the read means the
 * session is gone, so the tab signs out. signOutFromAlerts is the sign-out TabContent hands the
 * tab.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AlertsTab(prefs: Prefs, summary: JSONObject?, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val reads = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val hidden = remember { mutableStateOf<Set<String>>(emptySet()) }
    val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val askDelete = remember { mutableStateOf<List<String>?>(null) }
    val archived = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val archivedCount = remember { mutableIntStateOf(0) }
    val showArchived = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf<JSONObject?>(null) }

    // Read again after every change and every new summary, so alerts raised since show up.
    LaunchedEffect(reads.intValue, summary) {
        try {
            val h = Api(prefs).alertHistory()
            rows.value = h.optJSONArray("alerts").objects().sortedByDescending { AlertNotifier.sentAt(it) }
            archived.value = h.optJSONArray("archived").objects().sortedByDescending { AlertNotifier.sentAt(it) }
            archivedCount.intValue = h.optInt("archived_count", archived.value.size)
            hidden.value = emptySet()
        } catch (e: ApiException) {
            if (e.code == 401) onSignOut() else msg.value = "Couldn't load alerts: ${e.message}"
        } catch (e: Exception) {
            msg.value = "Couldn't load alerts: ${e.message ?: "error"}"
        }
    }

    Column(Modifier.fillMaxSize().underBars().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Alert history", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (picked.value.isNotEmpty()) {
                TextButton(onClick = { askDelete.value = picked.value.toList() }, enabled = !busy.value) {
                    Text("Remove (${picked.value.size})")
                }
            }
        }
        if (msg.value.isNotBlank()) Text(msg.value, color = osdSlate, fontSize = 13.sp)
        // Archived alerts are listed after the others while showArchived is on.
        val shown = (rows.value + if (showArchived.value) archived.value else emptyList())
            .filter { it.optString("id") !in hidden.value }
        if (shown.isEmpty()) Text("No alerts yet.", color = osdSlate)
        if (archivedCount.intValue > 0) {
            TextButton(onClick = { showArchived.value = !showArchived.value }) {
                Text(if (showArchived.value) "Hide archived" else "Show archived (${archivedCount.intValue})")
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(shown, key = { it.optString("id") }) { a ->
                val id = a.optString("id")
                Row(
                    Modifier.fillMaxWidth().clickable { open.value = a }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = id in picked.value, onCheckedChange = { on ->
                        picked.value = if (on) picked.value + id else picked.value - id
                    })
                    LevelPill(a.optString("level"))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.optString("site_name").ifBlank { a.optString("location_id") }, fontWeight = FontWeight.SemiBold)
                        Text(AlertNotifier.summaryOf(a), fontSize = 13.sp, maxLines = 2)
                        Text(clock(AlertNotifier.sentAt(a), true), color = osdSlate, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    open.value?.let { a -> AlertDetailDialog(a, summary) { open.value = null } }

    askDelete.value?.let { ids ->
        AlertDialog(
            onDismissRequest = { askDelete.value = null },
            confirmButton = {
                AlertsTabDeleteButton(scope, prefs, { reads.intValue += 1 }, ids, askDelete, busy, msg,
                    hidden, picked, archived, archivedCount, showArchived)()
            },
            dismissButton = { TextButton(onClick = { askDelete.value = null }) { Text("Cancel") } },
            title = { Text(if (ids.size == 1) "Remove this alert?" else "Remove ${ids.size} alerts?") },
            text = { Text("They are removed from your alert history on the server.") },
        )
    }
}

/**
 * Sends [action] for [ids] to the server. On success the ids are hidden and unpicked, dropped
 * from the archived list (archivedCount follows it; an emptied list closes), any old message is
 * cleared and onChanged runs. A failure leaves everything as it was and says why in msg.
 */
internal fun alertsTabChange(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    prefs: Prefs,
    onChanged: () -> Unit,
    hidden: MutableState<Set<String>>,
    picked: MutableState<Set<String>>,
    archived: MutableState<List<JSONObject>>,
    archivedCount: MutableIntState,
    showArchived: MutableState<Boolean>,
    action: String,
    ids: List<String>,
) {
    busy.value = true
    scope.launch {
        try {
            Api(prefs).alertHistoryChange(action, ids)
            hidden.value = hidden.value + ids
            picked.value = picked.value - ids.toSet()
            archived.value = archived.value.filter { it.optString("id") !in ids }
            archivedCount.intValue = archived.value.size
            if (archived.value.isEmpty()) showArchived.value = false
            msg.value = ""
            onChanged()
        } catch (e: Exception) {
            msg.value = "Couldn't change alerts: ${e.message ?: "error"}"
        } finally {
            busy.value = false
        }
    }
}

/** Signs out from the Alerts tab: server logout (a failure still signs out), local sign-out, and
 * the shared session state cleared before onSignedOut runs. */
internal suspend fun signOutFromAlerts(
    prefs: Prefs,
    ctx: Context,
    onSignedOut: () -> Unit,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
    isAdmin: MutableState<Boolean>,
) {
    try {
        Api(prefs).logout()
    } catch (_: Exception) {
    }
    prefs.signOut()
    WatchService.stop(ctx)
    summary.value = null
    error.value = null
    updatedAt.longValue = 0
    isAdmin.value = false
    onSignedOut()
}
