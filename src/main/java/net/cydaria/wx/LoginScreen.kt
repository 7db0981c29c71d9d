/*
 * The signed-out screen. It takes the server address (prefilled from Prefs, with the known
 * servers one tap away), username and password, and signs in through loginAndCheckTemporary. An
 * MFA account then asks for the code (submitMfaCode), and a temporary password asks for a new one
 * (loginAndChangePassword); loginScreenFinish ends each path. "Forgot password?" runs
 * loginForgotPassword, and "Request an account" swaps in SignupScreen. All state is remembered
 * here and shared with those helpers, which clear busy and fill msg.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Ends a sign-in: the password fields are blanked, the now signed-in phone reports itself on
 *  screen to WatchService (MainActivity.onStart skipped that without a token), then onDone. */
fun loginScreenFinish(
    ctx: Context, onDone: () -> Unit, pw: MutableState<String>,
    new1: MutableState<String>, new2: MutableState<String>,
) {
    pw.value = ""; new1.value = ""; new2.value = ""
    WatchService.screenChanged(ctx, true)
    onDone()
}

@Composable
fun LoginScreen(prefs: Prefs, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val server = remember { mutableStateOf(prefs.server) }
    val user = remember { mutableStateOf(prefs.username.orEmpty()) }
    val pw = remember { mutableStateOf("") }
    val firstTime = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val new1 = remember { mutableStateOf("") }
    val new2 = remember { mutableStateOf("") }
    val mfaToken = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val signup = remember { mutableStateOf(false) }

    if (signup.value) {
        SignupScreen(prefs, server.value) { signup.value = false }
        return
    }
    // Each action sets busy and launches its helper, which clears busy when it ends.
    fun act(block: suspend () -> Unit) {
        busy.value = true; msg.value = ""
        scope.launch { block() }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).underBars().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Weather Watch", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        when {
            mfaToken.value.isNotEmpty() -> {
                Text("Enter the verification code from your authenticator app.", color = osdLight)
                OutlinedTextField(code.value, { code.value = it.take(10) }, label = { Text("Code") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Button(onClick = { act { submitMfaCode(prefs, mfaToken, code, firstTime, msg, ctx, onDone, pw, new1, new2, busy) } },
                    enabled = !busy.value && code.value.isNotBlank()) { Text("Verify") }
            }
            firstTime.value -> {
                PasswordField(new1.value, { new1.value = it.take(200) }, "New password", Modifier.fillMaxWidth())
                PasswordField(new2.value, { new2.value = it.take(200) }, "New password again", Modifier.fillMaxWidth())
                Button(onClick = { act { loginAndChangePassword(prefs, server, user, pw, new1, ctx, onDone, new2, mfaToken, code, msg, busy) } },
                    enabled = !busy.value && new1.value.isNotBlank() && new1.value == new2.value) { Text("Save password") }
            }
            else -> {
                OutlinedTextField(server.value, { server.value = it.trim() }, label = { Text("Server") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (s in Prefs.KNOWN_SERVERS) TextButton(onClick = { server.value = s }) {
                        Text(s.removePrefix("https://"), fontSize = 12.sp)
                    }
                }
                OutlinedTextField(user.value, { user.value = it.take(200) }, label = { Text("Username") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                PasswordField(pw.value, { pw.value = it.take(200) }, "Password", Modifier.fillMaxWidth())
                Button(onClick = { act { loginAndCheckTemporary(prefs, server, user, pw, firstTime, msg, ctx, onDone, new1, new2, mfaToken, code, busy) } },
                    enabled = !busy.value && user.value.isNotBlank() && pw.value.isNotEmpty()) { Text("Sign in") }
                TextButton(onClick = { act { loginForgotPassword(prefs, server, user, msg, busy) } },
                    enabled = !busy.value && user.value.isNotBlank()) { Text("Forgot password?") }
                TextButton(onClick = { signup.value = true }) { Text("Request an account") }
            }
        }
        if (msg.value.isNotBlank()) Text(msg.value, color = osdLight)
    }
}
