package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Re-fetches the summary by delegating to `refresh`. */
suspend fun mainScreenRefresh(
    prefs: Prefs,
    ctx: Context,
    onSignedOut: () -> Unit,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
    isAdmin: MutableState<Boolean>,
) = refresh(prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin)
