/*
 * Drives the main screen's background work: it checks alert health once, starts the periodic
 * refresh loop in a child coroutine, then handles each live-update signal. The function stays
 * suspended while the flow is collected. The polling child belongs to the same scope, so
 * cancelling that scope stops both.
 */
package net.cydaria.wx

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Keeps the screen in sync with the rest of the app: starts the periodic
 * refresh and reacts to every live update.
 */
internal suspend fun CoroutineScope.mainScreenCollect(
    ctx: Context,
    alertsBlockedState: MutableState<Boolean>,
    prefs: Prefs,
    onSignedOut: () -> Unit,
    summaryState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    updatedAtState: MutableLongState,
    isAdminState: MutableState<Boolean>,
    paceTextState: MutableState<String>,
    reconnectingState: MutableState<Boolean>,
    offlineState: MutableState<Boolean>,
    showOfflineState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>
) {
    alertsBlockedState.value = PhoneHealth.alertProblem(ctx)
    // The periodic refresh runs in its own coroutine, so collectLatest
    // cancelling its block on each new update doesn't stop it.
    launch { mainScreenPolling(prefs, ctx, onSignedOut, summaryState, errorState, updatedAtState, isAdminState) }
    // collectLatest cancels an unfinished handler when a newer signal arrives, so only the latest
    // signal's pause and refresh run to completion.
    LiveUpdates.changed.collectLatest { s -> mainScreenOnChange(s, ctx, alertsBlockedState, paceTextState, reconnectingState, offlineState, showOfflineState, refreshingState, prefs, onSignedOut, summaryState, errorState, updatedAtState, isAdminState) }
}
