/*
 * Chooses which composable to draw for the main screen's selected tab and hands it the session
 * state it needs. The MutableState holders belong to the caller and are shared, so the sign-out
 * and hub helpers that receive them change what every tab reads. Reading tab.intValue,
 * summary.value and isAdmin.value here means a change to any of them recomposes the chosen tab.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Renders the currently selected main tab of [MainScreen], one per entry in [tabs].
 *
 * Holds the screen's tab/session state and callbacks as its properties.
 */
internal class TabContent(
    private val tabs: List<String>,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onSignedOut: () -> Unit,
    private val tab: MutableIntState,
    private val summary: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val updatedAt: MutableLongState,
    private val isAdmin: MutableState<Boolean>,
    private val openSection: MutableState<String?>,
) {
    /**
     * tab.intValue must be a valid index into tabs or the lookup throws, and any name not matched
     * below falls through to MoreHub. The sign-out lambdas are remembered on scope, prefs, ctx and
     * onSignedOut, and they launch the work in scope instead of running it during composition.
     * key("severe") keys the severity-only RadarTab apart from the one under Map.
     */
    @Composable
    fun Content() {
        // Pick only the tab selected by the bottom nav.
        when (tabs[tab.intValue]) {
            "Places" -> StatusTab(prefs, summary.value, remember(scope, prefs, ctx, onSignedOut) { { scope.launch { signOutFromPlaces(prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin) } } })
            "Report" -> ReportHub(
                reportPage(prefs, scope, ctx, onSignedOut, summary, error, updatedAt, isAdmin),
                reportedPage(prefs, summary),
            )
            "Severe" -> key("severe") { RadarTab(prefs, summary.value, severityOnly = true) }
            "Map" -> RadarTab(prefs, summary.value)
            "My Weather" -> MyWeatherTab(prefs)
            "Alerts" -> AlertsTab(prefs, summary.value, remember(scope, prefs, ctx, onSignedOut) { { scope.launch { signOutFromAlerts(prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin) } } })
            else -> MoreHub(
                approvalsEnabled = isAdmin.value,
                settings = settingsPage(prefs, openSection, scope, ctx, onSignedOut, isAdmin, summary, error, updatedAt),
                approvals = approvalsPage(prefs),
            )
        }
    }

}
