/*
 * Refreshes the main screen once straight away, then again after each pause, looping until its
 * coroutine is cancelled.
 */
package net.cydaria.wx

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import org.json.JSONObject

/** The screen's refresh loop; the interval comes from the prefs, kept between 5 and 60 minutes. */
internal suspend fun mainScreenPolling(
    prefs: Prefs,
    ctx: Context,
    onSignedOut: () -> Unit,
    summaryState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    updatedAtState: MutableLongState,
    isAdminState: MutableState<Boolean>,
) {
    mainScreenRefresh(prefs, ctx, onSignedOut, summaryState, errorState, updatedAtState, isAdminState)
    while (true) {
        // Clamped on every pass, so a changed setting takes effect from the next wait; for example
        // 2 becomes 5 (300,000 ms) and 90 becomes 60.
        val minutes = prefs.refreshMin.coerceIn(5, 60)
        delay(minutes * 60_000L)
        mainScreenRefresh(prefs, ctx, onSignedOut, summaryState, errorState, updatedAtState, isAdminState)
    }
}
