/*
 * The sign-out TabContent hands the Places tab: the same as the Alerts tab's, which logs out on the
 * server, signs out locally and clears the shared session state before onSignedOut runs.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun signOutFromPlaces(
    prefs: Prefs,
    ctx: Context,
    onSignedOut: () -> Unit,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
    isAdmin: MutableState<Boolean>,
) = signOutFromAlerts(prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin)
