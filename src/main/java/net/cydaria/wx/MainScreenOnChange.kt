/*
 * Handles one live-update signal: copies the watch service's current status into screen state,
 * tracks when the offline banner should show, and starts a data refresh only for signals that may
 * change the data.
 */
package net.cydaria.wx

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlin.collections.setOf

import kotlinx.coroutines.delay

import org.json.JSONObject

/** A live update arrived. Update the status flags, then refresh unless the
 * update is only a connection or pace notice or a refresh is already running. */
internal suspend fun mainScreenOnChange(
    s: String,
    ctx: Context,
    alertsBlockedState: MutableState<Boolean>,
    paceTextState: MutableState<String>,
    reconnectingState: MutableState<Boolean>,
    offlineState: MutableState<Boolean>,
    showOfflineState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    prefs: Prefs,
    onSignedOut: () -> Unit,
    summaryState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    updatedAtState: MutableLongState,
    isAdminState: MutableState<Boolean>,
) {
    alertsBlockedState.value = PhoneHealth.alertProblem(ctx)
    paceTextState.value = WatchService.paceText
    reconnectingState.value = WatchService.recovering
    // Read before offlineState is overwritten, so the banner is switched on only at the change
    // from online to offline, not on every later offline notice.
    if (WatchService.disconnectedNotice) {
        if (!offlineState.value) showOfflineState.value = true
    }
    offlineState.value = WatchService.disconnectedNotice
    if (!offlineState.value) showOfflineState.value = false
    if (s in setOf("disconnected", "resume", "pace", "reconnecting", "offline", "push") || refreshingState.value) return
    // Under collectLatest, a newer signal arriving during this pause cancels this call, so a burst
    // of signals leads to one refresh.
    delay(700)
    mainScreenRefresh(prefs, ctx, onSignedOut, summaryState, errorState, updatedAtState, isAdminState)
}
