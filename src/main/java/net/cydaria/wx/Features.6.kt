/*
 * Shows an admin screen that lists sign-up requests and lets the admin approve or reject each one.
 * Requests load through Api(prefs).signups() and are split by status into pending cards and a
 * short list of past decisions; bumping the version counter reloads them. Reject calls
 * decideSignup straight from a card, while approve first opens a dialog for username and role. All
 * state is remembered Compose state, so it resets when the tab leaves composition.
 */
package net.cydaria.wx

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ApprovalsTab(prefs: Prefs) {
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var msg by remember { mutableStateOf("") }
    // Temporary password of a newly approved account, shown until dismissed.
    var tempPw by remember { mutableStateOf("") }
    // The request whose approve dialog is open; null means no dialog, and every way of closing it
    // sets this back to null.
    var approving by remember { mutableStateOf<JSONObject?>(null) }
    // Reload counter whose value is never shown: each increment restarts the LaunchedEffect below,
    // which refetches the list.
    var version by remember { mutableIntStateOf(0) }

    LaunchedEffect(version) {
        // Runs on first composition and after each version change; a failure empties the list, so
        // "No requests waiting." shows next to the error message.
        try { rows = objects(Api(prefs).signups()) }
        catch (e: Exception) { msg = e.message ?: "Couldn't load requests"; rows = emptyList() }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).underBars().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Sign-up requests", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Only admins see this tab. Approving creates the account with a temporary password (emailed to them when email is set up on the website).", color = OsdLight, fontSize = 14.sp)

        // Shown only after an approval that was not emailed; a response without temp_password
        // leaves this blank and the box hidden.
        if (tempPw.isNotBlank()) {
            Column(Modifier.fillMaxWidth().border(2.dp, Color(0xFFE8BF2E)).padding(12.dp)) {
                Text(tempPw, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { tempPw = "" }) { Text("Dismiss") }
            }
        }
        if (msg.isNotBlank()) Text(msg, color = OsdLight)

        // Only an exact "pending" status counts as waiting; any other or missing status goes to
        // the recent decisions list below.
        val pending = rows.filter { it.optString("status") == "pending" }
        if (pending.isEmpty()) Text("No requests waiting.", color = OsdSlate)
        for (r in pending) {
            Column(Modifier.fillMaxWidth().panel().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(r.optString("full_name"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Blank fields are dropped before joining, so a request with only a phone shows
                // just the phone.
                Text(listOf(r.optString("email"), r.optString("phone")).filter { it.isNotBlank() }.joinToString(" · "), color = OsdLight)
                // Each call sign gets its prefix only when present, e.g. gmrs_call "ABC1" and a
                // blank ham_call give "GMRS ABC1" with no separator; when both are blank the line
                // is skipped.
                val rr = listOf(r.optString("gmrs_call").takeIf { it.isNotBlank() }?.let { "GMRS $it" } ?: "",
                                r.optString("ham_call").takeIf { it.isNotBlank() }?.let { "HAM $it" } ?: "")
                    .filter { it.isNotBlank() }
                if (rr.isNotEmpty()) Text(rr.joinToString(" · "), color = OsdSlate, fontSize = 13.sp)
                r.optString("address").takeIf { it.isNotBlank() }?.let { Text(it, color = OsdSlate, fontSize = 13.sp) }
                Text("Requested ${fmtTime(r.optString("submitted_at"))}", color = OsdSlate, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { approving = r }) { Text("Approve…") }
                    // Rejecting has no confirmation step; success bumps version to reload the
                    // list, while failure only shows the error and leaves the card in place.
                    GlassOutlinedButton(onClick = {
                        scope.launch {
                            try {
                                Api(prefs).decideSignup(r.optInt("id"), "reject")
                                msg = "Rejected ${r.optString("full_name")} — they'll see the update when they sign in."
                                version += 1
                            } catch (e: Exception) { msg = e.message ?: "" }
                        }
                    }) { Text("Reject") }
                }
            }
        }

        // Keeps the first 20 non-pending rows in the order the server returned them.
        val decided = rows.filter { it.optString("status") != "pending" }.take(20)
        if (decided.isNotEmpty()) {
            Text("Recent decisions", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            for (r in decided) {
                Text("${r.optString("full_name")} — ${r.optString("status")}${if (r.optString("username").isNotBlank()) " as ${r.optString("username")}" else ""}",
                    color = OsdSlate, fontSize = 14.sp)
            }
        }
    }

    // Approve dialog
    approving?.let { r ->
        var username by remember(r) { mutableStateOf(r.optString("suggested_username")) }
        // These fields are keyed on the request object, so opening the dialog for another request
        // restarts from its suggested_username, role "user", no error and not busy.
        var role by remember(r) { mutableStateOf("user") }
        var busy by remember(r) { mutableStateOf(false) }
        var err by remember(r) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { approving = null },
            title = { Text("Approve ${r.optString("full_name")}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every edit is lowercased, trimmed and cut to 32 characters, so "  Bob "
                    // becomes "bob" and a trailing space can't be typed.
                    OutlinedTextField(value = username,
                        onValueChange = { username = it.lowercase().trim().take(32) },
                        label = { Text("Username") }, singleLine = true)
                    Choice("Role", listOf("user" to "User", "admin" to "Admin"), role, { role = it })
                    if (err.isNotBlank()) Text(err, color = OsdError)
                }
            },
            confirmButton = {
                Button(enabled = !busy && username.length >= 3, onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // busy was set before launching, which disables the button while this
                            // call runs; on success it stays set because clearing approving
                            // removes the dialog and its state.
                            val out = Api(prefs).decideSignup(r.optInt("id"), "approve",
                                                               username = username, role = role)
                            // With an emailed password only a message is shown; otherwise
                            // temp_password goes to the highlighted box for the admin to pass on.
                            if (out.optBoolean("emailed")) {
                                msg = "Created @$username — their temporary password was emailed to ${r.optString("email")} and they'll be asked to set a new one right after they log in."
                            } else {
                                msg = "Created @$username"
                                tempPw = out.optString("temp_password")
                            }
                            approving = null
                            version += 1
                        } catch (e: Exception) {
                            // The dialog stays open with the error and busy is cleared, so the
                            // admin can change the username and retry.
                            err = e.message ?: ""; busy = false
                        }
                    }
                }) { Text("Create account") }
            },
            dismissButton = { TextButton(onClick = { approving = null }) { Text("Cancel") } },
        )
    }
}
