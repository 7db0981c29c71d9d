/*
 * Submits the MFA code with its token; a true result turns on firstTime for password setup, false
 * finishes the login screen, and busy is always cleared.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Step 2 of MFA sign-in. Submits the code; if it's accepted, this is either
 * the normal sign-in or, for an account with a temporary password, the
 * first-run password setup.
 */
suspend fun submitMfaCode(
    prefs: Prefs, mfaToken: MutableState<String>, code: MutableState<String>,
    firstTime: MutableState<Boolean>, msg: MutableState<String>, ctx: Context,
    onDone: () -> Unit, pw: MutableState<String>, new1: MutableState<String>,
    new2: MutableState<String>, busy: MutableState<Boolean>
) {
    try {
        val mustChange = Api(prefs).loginMfa(mfaToken.value, code.value)
        // Both are blanked only once loginMfa returns, so a thrown error keeps the token for
        // another attempt.
        mfaToken.value = ""; code.value = ""
        if (mustChange) { firstTime.value = true; msg.value = "Your account has a temporary password. Choose your own to continue." }
        else loginScreenFinish(ctx, onDone, pw, new1, new2)
    } catch (e: Exception) {
        msg.value = e.message ?: "That code isn't right."
        val m = e.message ?: ""
        // The match ignores case, so "Session TIMED OUT" also drops token and code; other errors
        // keep them.
        if (m.contains("Sign in again", true) || m.contains("timed out", true)) { mfaToken.value = ""; code.value = "" }
    } finally { busy.value = false }
}
