/*
 * Signs in, changes the password from pw to new1 when login returns true, then finishes the login
 * screen; MfaRequired instead stores its token and clears code and msg, and busy is cleared on
 * every path.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Login, then the password change when the account has to choose its own
 * password, and finally the normal sign-in.
 */
suspend fun loginAndChangePassword(
    prefs: Prefs, server: MutableState<String>, user: MutableState<String>,
    pw: MutableState<String>, new1: MutableState<String>, ctx: Context,
    onDone: () -> Unit, new2: MutableState<String>, mfaToken: MutableState<String>,
    code: MutableState<String>, msg: MutableState<String>, busy: MutableState<Boolean>
) {
    try {
        // If changePassword throws, loginScreenFinish is skipped and the error text goes to msg
        // instead.
        if (Api(prefs).login(server.value, user.value, pw.value)) Api(prefs).changePassword(pw.value, new1.value)
        loginScreenFinish(ctx, onDone, pw, new1, new2)
    } catch (e: MfaRequired) { mfaToken.value = e.token; code.value = ""; msg.value = ""
    } catch (e: Exception) { msg.value = e.message ?: "Couldn't save the password." }
    finally { busy.value = false }
}
