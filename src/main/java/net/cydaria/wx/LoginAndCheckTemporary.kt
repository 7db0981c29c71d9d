/*
 * Signs in and routes on the result of login: true switches firstTime on with a prompt to choose a
 * password, false finishes the login screen. MfaRequired stores its token and blanks code and msg,
 * other errors fill msg, and busy is cleared on every path.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Login + check for a temporary password. When the account has to choose
 * its own password, the first-time flag flips on (which renders the
 * set-a-new-password UI); otherwise, sign in directly.
 */
suspend fun loginAndCheckTemporary(
    prefs: Prefs, server: MutableState<String>, user: MutableState<String>,
    pw: MutableState<String>, firstTime: MutableState<Boolean>, msg: MutableState<String>,
    ctx: Context, onDone: () -> Unit, new1: MutableState<String>, new2: MutableState<String>,
    mfaToken: MutableState<String>, code: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Nothing here clears pw, so on true it is still set for the later password change.
        val mustChange = Api(prefs).login(server.value, user.value, pw.value)
        if (mustChange) { firstTime.value = true; msg.value = "Your account has a temporary password. Choose your own to continue." }
        else { loginScreenFinish(ctx, onDone, pw, new1, new2) }
    } catch (e: MfaRequired) { mfaToken.value = e.token; code.value = ""; msg.value = ""
    } catch (e: Exception) { msg.value = e.message ?: "Couldn't sign in." }
    finally { busy.value = false }
}
