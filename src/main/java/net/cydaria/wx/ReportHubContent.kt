/*
 * The two pages TabContent hands ReportHub: the report wizard (MainScreenReportTabContent, whose
 * onReport refreshes the summary) and the reported list (MainScreenReportedTabContent).
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun reportPage(
    prefs: Prefs,
    scope: CoroutineScope,
    ctx: Context,
    onSignedOut: () -> Unit,
    summary: MutableState<JSONObject?>,
    error: MutableState<String?>,
    updatedAt: MutableLongState,
    isAdmin: MutableState<Boolean>,
): @Composable () -> Unit {
    val page = MainScreenReportTabContent(prefs, scope, ctx, onSignedOut, summary, error, updatedAt, isAdmin)
    return { page() }
}

internal fun reportedPage(prefs: Prefs, summary: MutableState<JSONObject?>): @Composable () -> Unit {
    val page = MainScreenReportedTabContent(prefs, summary)
    return { page() }
}
