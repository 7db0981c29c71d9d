/*
 * Sends a password-reset request for the entered server and username, then shows either the
 * server's reply or the error text.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState

/**
 * "Forgot password?" — ask the server to email a reset link to the username.
 */
internal suspend fun loginForgotPassword(
    prefs: Prefs,
    serverState: MutableState<String>,
    userState: MutableState<String>,
    msgState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        msgState.value = Api(prefs).forgotPassword(serverState.value, userState.value)
    } catch (e: Exception) {
        msgState.value = e.message ?: "Couldn't send the email."
    } finally {
        // Runs whether the request succeeded or threw, so the busy flag is always cleared.
        busyState.value = false
    }
}
