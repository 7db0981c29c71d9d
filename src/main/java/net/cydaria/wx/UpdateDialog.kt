/*
 * The dialog offering a newer release (the "latest" object of the what's-new reply): its version
 * and notes, a progress line that follows Updater.state, the action button from UpdateDialogSlot
 * (in-app when the release carries an apk, else its url), and Later. Later and outside taps are
 * ignored while a download or install is under way.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun UpdateDialog(n: JSONObject, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val st = Updater.state
    val s = st.value
    val busy = s is UpdateState.Checking || s is UpdateState.Downloading || s is UpdateState.Installing
    val apk = n.optString("apk").takeIf { it != "null" } ?: ""
    val url = n.optString("url").takeIf { it.isNotBlank() && it != "null" }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            UpdateDialogSlot(apk.isNotBlank(), ctx, apk, n.optString("sha"), scope, n, busy, url, onClose, st)
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("Later") } },
        title = { Text("Update available: ${n.optString("version").ifBlank { "build " + n.optInt("build") }}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                n.optString("notes").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, fontSize = 14.sp) }
                val line = when (s) {
                    is UpdateState.Checking -> "Starting the download…"
                    is UpdateState.Downloading -> "Downloading… ${s.pct}%"
                    is UpdateState.Installing -> "Installing…"
                    is UpdateState.NeedsPermission -> "Allow this app to install updates, then tap Update now."
                    is UpdateState.Done -> "Updated."
                    is UpdateState.Failed -> s.why
                    else -> null
                }
                if (line != null) Text(line, color = osdSlate, fontSize = 13.sp)
            }
        },
    )
}
