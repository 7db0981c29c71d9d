/*
 * The two pages of the More hub as composable function objects: the settings page built from the
 * main screen's shared state holders, and the sign-up approvals page that MoreHub shows to admins.
 * Each is called from a composable lambda: the Compose compiler gives a class that implements a
 * composable function type an invoke(Composer, Int) of its own, not the lambda's invoke.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun settingsPage(
    prefs: Prefs,
    openSection: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    onSignedOut: () -> Unit,
    isAdmin: MutableState<Boolean>,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
): @Composable () -> Unit {
    val page = SettingsTabContent(prefs, openSection, scope, ctx, onSignedOut, isAdmin, summary, error, updatedAt)
    return { page() }
}

internal fun approvalsPage(prefs: Prefs): @Composable () -> Unit {
    val page = ApprovalsTabContent(prefs)
    return { page() }
}
