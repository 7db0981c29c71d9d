/*
 * Packages one main-screen refresh as a suspending no-argument function object. Callers can store
 * it and invoke it without passing the seven values that mainScreenRefresh takes.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RefreshTabAction(
    private val prefs: Prefs,
    private val context: Context,
    private val onSignedOut: () -> Unit,
    private val summary: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val updatedAt: MutableLongState,
    private val isAdmin: MutableState<Boolean>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Every call passes the same captured state holders to mainScreenRefresh.
        mainScreenRefresh(prefs, context, onSignedOut, summary, error, updatedAt, isAdmin)
    }
}
