/*
 * Confirms a delete asked for from a Places card. A site is deleted for everyone through
 * deleteSiteDialogSubmit with the admin password typed here; a moving card (one of this account's
 * phones) is removed through RemovePhoneCoroutine. onDone runs only on success; a failure keeps
 * the dialog open with the server's message.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun DeleteSiteDialog(prefs: Prefs, id: String, name: String, phone: Boolean, onDone: () -> Unit, onCancel: () -> Unit) {
    // The scope belongs to this dialog's composition, so a delete or remove still running is
    // cancelled if the caller stops showing the dialog before it finishes.
    val scope = rememberCoroutineScope()
    // These holders are keyed on id, so reusing the dialog for another card starts with an empty
    // password, no message and busy cleared. For the same id they survive recomposition.
    val pw = remember(id) { mutableStateOf("") }
    val msg = remember(id) { mutableStateOf("") }
    // The phone path writes its own nullable holder, and the site path writes msg. A message left
    // by one kind never shows under the other.
    val phoneMsg = remember(id) { mutableStateOf<String?>(null) }
    // Confirm sets busy before the coroutine starts. While it is true, outside taps, Cancel and
    // the confirm button all do nothing.
    val busy = remember(id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onCancel() },
        title = { Text(if (phone) "Remove the card for $name?" else "Delete $name?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (phone) {
                    Text("This phone stops showing here until it reports its location again.")
                } else {
                    Text("The site is deleted for everyone. Enter the admin password to confirm.")
                    // Input is capped at 200 characters. Confirm stays disabled for a site until
                    // the password is non-blank; a phone removal needs no password.
                    OutlinedTextField(
                        pw.value, { pw.value = it.take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Admin password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                // A null phone message becomes an empty string, and blank text hides the line
                // entirely.
                val shown = if (phone) phoneMsg.value.orEmpty() else msg.value
                if (shown.isNotBlank()) Text(shown, color = osdError)
            }
        },
        confirmButton = {
            Button(
                enabled = !busy.value && (phone || pw.value.isNotBlank()),
                onClick = {
                    busy.value = true
                    scope.launch {
                        // Both helpers receive onDone and busy along with their message holder.
                        if (phone) RemovePhoneCoroutine(prefs, id, onDone, phoneMsg, busy).run()
                        else deleteSiteDialogSubmit(prefs, id, onDone, pw, msg, busy)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8A2B2B)),
            ) { Text(if (phone) "Remove" else "Delete") }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onCancel) { Text("Cancel") } },
    )
}
