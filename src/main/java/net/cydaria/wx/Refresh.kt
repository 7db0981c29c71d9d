/*
 * Fetches the main screen's summary through Api and writes it, the time it landed and the admin
 * flag into the screen's shared state holders. A rejected sign-in (HTTP 401) signs the phone out
 * and hands back to the login screen; any other failure leaves the last summary and shows the
 * error text. refreshNow runs one refresh on the screen's scope with the refreshing flag around it.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Reads the summary once. */
suspend fun refresh(
    prefs: Prefs,
    ctx: Context,
    onSignedOut: () -> Unit,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
    isAdmin: MutableState<Boolean>,
) {
    try {
        summary.value = Api(prefs).summary()
        error.value = ""
        updatedAt.longValue = System.currentTimeMillis()
        isAdmin.value = prefs.role == "admin"
    } catch (e: ApiException) {
        if (e.code == 401) {
            prefs.signOut()
            WatchService.stop(ctx)
            onSignedOut()
        } else error.value = e.message
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't reach the server."
    }
}

/** The Refresh button: one refresh now, with [refreshing] set while it runs. */
fun refreshNow(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    prefs: Prefs,
    ctx: Context,
    onSignedOut: () -> Unit,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
    isAdmin: MutableState<Boolean>,
) {
    refreshing.value = true
    scope.launch {
        try { refresh(prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin) } finally { refreshing.value = false }
    }
}
