/*
 * The two pages of the More hub as composable function objects: the settings page built from the
 * main screen's shared state holders, and the sign-up approvals page that MoreHub shows to admins.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun moreHubContent(
    prefs: Prefs,
    openSection: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    onSignedOut: () -> Unit,
    isAdmin: MutableState<Boolean>,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
): @Composable () -> Unit =
    SettingsTabContent(prefs, openSection, scope, ctx, onSignedOut, isAdmin, summary, error, updatedAt)

internal fun moreHubExtras(prefs: Prefs): @Composable () -> Unit = ApprovalsTabContent(prefs)
