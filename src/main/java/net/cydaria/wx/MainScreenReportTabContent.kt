/*
 * Wraps ReportTab as a callable Composable. It passes ReportTab the current summary and a callback
 * that re-runs refresh on the shared scope, and refresh writes the same state holders this class
 * reads.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Report tab. The refresh closure launches a coroutine on the
 * screen-scoped `scope`. */
class MainScreenReportTabContent(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onSignedOut: () -> Unit,
    private val summary: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val updatedAt: MutableLongState,
    private val isAdmin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val s = summary.value
        // The lambda is remembered only against scope, prefs, ctx and onSignedOut, and it reads
        // the state holders from this instance, so it keeps its identity across recompositions.
        val onReport: () -> Unit = remember(scope, prefs, ctx, onSignedOut) {
            {
                scope.launch {
                    refresh(prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin)
                }
            }
        }
        ReportTab(prefs, s, onReport)
    }
}
