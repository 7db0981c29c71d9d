/*
 * Renders ReportedTab from the current summary; reading summary.value during composition
 * recomposes it whenever that state changes.
 */
package net.cydaria.wx

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Reported tab. */
class MainScreenReportedTabContent(
    private val prefs: Prefs,
    private val summary: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke() {
        ReportedTab(prefs, summary.value)
    }
}
