/*
 * What the Places tab runs after it changed something on the server: the main screen's refresh of
 * the shared summary, which every tab reads. refresh signs the screen out (onSignedOut) when the
 * server no longer takes the session.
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
) = refresh(prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin)
