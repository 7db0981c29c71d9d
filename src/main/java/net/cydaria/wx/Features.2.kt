/*
 * Collects an account request (name, e-mail, optional phone, two optional keys and a street
 * address) in a Compose form and posts it as JSON to the signup URL built from the server string.
 * All field values are remembered state local to SignupScreen. submit() reads them, sends them
 * from a coroutine on the screen's scope, and turns the HTTP status and JSON reply into a message.
 * Once the server confirms success, done hides the form, leaving only the message and the back
 * button.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** On-line signup — request an account. */
@Composable
fun SignupScreen(prefs: Prefs, server: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val openedAt = remember { System.currentTimeMillis() }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code1 by remember { mutableStateOf("") }
    var code2 by remember { mutableStateOf("") }
    var street by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }

    fun submit() {
        // Mirrors the button's enabled condition, so a repeat tap while a request is in flight
        // does nothing. The only e-mail check is the presence of "@", so "a@" passes.
        if (submitting || name.isBlank() || !email.contains("@")) return
        submitting = true
        message = ""
        scope.launch {
            val body = JSONObject().apply {
                put("name", name.trim()); put("email", email.trim())
                put("phone", phone.trim()); put("code1", code1.trim()); put("code2", code2.trim())
                put("street", street.trim())
                put("_t", System.currentTimeMillis() - openedAt)
            }
            val (status, resp) = FireHttp.postJson(FireUrls.signup(server), body.toString())
            // An empty or non-JSON body gives a null obj, and every branch then falls back to its
            // fixed text.
            val obj = runCatching { JSONObject(resp) }.getOrNull()
            submitting = false
            when {
                // Success needs both a 2xx status and "ok": true. A 200 reply with ok false or
                // unreadable JSON lands in the else branch.
                status in 200..299 && obj?.optBoolean("ok") == true -> {
                    done = true
                    // A blank or missing "message" in the reply falls back to the default thanks
                    // text.
                    message = obj.optString("message").ifBlank {
                        "Thanks — we've received your request and an administrator will process it shortly."
                    }
                }
                status == 429 -> message =
                    obj?.optString("message").orEmpty().ifBlank { "Too many requests. Try again later." }
                // Unlike 400 and 429, this branch always shows fixed text and ignores any server
                // message.
                status == 409 -> message =
                    "That e-mail is already on file. If you can't get in, contact your group admin."
                status == 400 -> message =
                    obj?.optString("message").orEmpty().ifBlank { "Check your name and e-mail, then try again." }
                else -> message = "Could not send your request. Try again in a moment."
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .underBars()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Request an account", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            "An administrator reviews every request. You'll get your sign-in details once it's approved.",
            color = osdLight
        )
        // After success the fields stay in state but are no longer shown, so the same request
        // cannot be sent again from this screen.
        if (!done) {
            OutlinedTextField(name, { name = it.take(80) }, label = { Text("Your name *") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), singleLine = true)
            // Trimmed on every keystroke, so spaces cannot be typed at either end, and the value
            // is capped at 200 characters.
            OutlinedTextField(email, { email = it.trim().take(200) }, label = { Text("Your e-mail *") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            OutlinedTextField(phone, { phone = it.take(20) }, label = { Text("Your phone (optional)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
            Text(
                "* Required. Your sign-in details are emailed to you once your request is approved.",
                color = osdSlate, fontSize = 13.sp
            )
            // Uppercased and cut to 12 characters as typed, so the value sent is already
            // uppercase.
            OutlinedTextField(code1, { code1 = it.uppercase().take(12) }, label = { Text("Group key (optional)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters), singleLine = true)
            OutlinedTextField(code2, { code2 = it.uppercase().take(12) }, label = { Text("Activation key (optional)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters), singleLine = true)
            AddressField(street, { street = it }, label = "Street address (optional)", prefs = prefs, server = server)
            Button(onClick = { submit() }, enabled = !submitting && name.isNotBlank() && email.contains("@")) {
                Text("Send request")
            }
        }
        // The same line shows success and error text alike and stays empty until the first reply.
        if (message.isNotBlank()) Text(message, color = osdLight)
        TextButton(onClick = onBack) { Text("◀  Back to sign-in") }
    }
}
