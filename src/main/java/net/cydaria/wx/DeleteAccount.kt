/*
 * Asks the server to delete the caller's own account, posting the password with a fixed confirm
 * value, and returns the raw reply text.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Delete your own account. Sends your password and the confirmation token "DELETE". */
internal suspend fun Api.deleteAccount(password: String): String = withContext(Dispatchers.IO) {
    val j = JSONObject().put("password", password).put("confirm", "DELETE")
    execute(request("/api/me/delete").post(j.toString().toRequestBody(Api.JSON)).build())
}

/*
 * Builds the delete-account form and runs the deletion request from a confirm dialog. Text fields
 * write into remembered state, and that state gates the red button. The button only opens the
 * dialog, and only the dialog's Delete action starts the request. That request runs in a coroutine
 * tied to this composable. Local cleanup happens only after the server call returns without
 * throwing, and any failure re-enables the form with a message.
 */
// Delete-my-account: a warning, a password box, a type-DELETE confirm, a red button, and a
// confirm dialog. On success the account is already gone server-side, so it stops reporting,
// signs out locally and calls onDeleted. Kept: your weather reports as history (the public
// author name shows "Former member"), and the security records of sign-ins and account changes.
@Composable
fun DeleteAccountSection(prefs: Prefs, onDeleted: () -> Unit) {
    val context = LocalContext.current
    // The scope belongs to this composition, so a request still running is cancelled if the
    // section leaves the screen.
    val ui = rememberCoroutineScope()
    var pw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Set before the request starts and cleared only in the failure branches, so a successful
    // delete leaves the button disabled.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var confirmDialog by remember { mutableStateOf(false) }

    Text("Deletes your account right away. This can't be undone.", fontWeight = FontWeight.SemiBold)
    Text(
        "Deleted: your sign-in account, your profile (name, email, phone, address, call signs, settings), this and your other phones' locations and alert registrations, browser notifications, your site lists, private sites and weather stations, and the photos on your weather reports.",
        color = osdSlate, fontSize = 13.sp,
    )
    Text(
        "Kept: your weather reports stay as weather history but show \"Former member\" instead of your name. Security records of sign-ins and account changes are kept.",
        color = osdSlate, fontSize = 13.sp,
    )
    // Input is cut to 200 characters. Pasting longer text keeps only the first 200.
    PasswordField(pw, { pw = it.take(200) }, "Your password", Modifier.fillMaxWidth())
    // Input is capped at 10 characters, which still leaves room for "DELETE" with surrounding
    // spaces.
    OutlinedTextField(
        confirm, { confirm = it.take(10) }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Type DELETE to confirm") }, singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
    )
    // Trim plus ignoreCase means " delete " enables the button just as "DELETE" does, provided a
    // password is entered and nothing is in progress.
    Button(
        onClick = { confirmDialog = true },
        enabled = !busy && pw.isNotEmpty() && confirm.trim().equals("DELETE", ignoreCase = true),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8A2B2B)),
    ) { Text("Delete my account") }
    // Shows "Deleting…" while working, then an error if one occurs. It stays blank before the
    // first attempt.
    if (msg.isNotBlank()) Text(msg, color = osdLight, fontSize = 14.sp)

    if (confirmDialog) {
        AlertDialog(
            onDismissRequest = { confirmDialog = false },
            title = { Text("Delete your account?") },
            text = { Text("Permanently deletes your account. This can't be undone. Sign in again to start fresh.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDialog = false
                    busy = true; msg = "Deleting…"
                    ui.launch {
                        try {
                            // If this throws, none of the lines below run. The typed password
                            // stays in place so the user can retry.
                            Api(prefs).deleteAccount(pw)
                            pw = ""
                            // Reporting stops before the local sign-in is cleared, and onDeleted
                            // runs last, once everything local is done.
                            WatchService.stop(context)
                            prefs.signOut()
                            onDeleted()
                        } catch (e: ApiException) {
                            msg = e.message ?: "Couldn't delete the account"
                            busy = false
                        } catch (e: Exception) {
                            // Any other exception is reported as a connectivity problem.
                            msg = "Can't reach the server. Check your connection."
                            busy = false
                        }
                    }
                }) { Text("Delete", color = Color(0xFFFF5B5B)) }
            },
            dismissButton = { TextButton(onClick = { confirmDialog = false }) { Text("Cancel") } },
        )
    }
}
