/*
 * Renders the settings tab as a composable function object built from shared state holders and a
 * coroutine scope. It reads the admin flag and open section, builds stable callbacks for section
 * changes, refresh and sign-out, and hands all of them to SettingsTab. Refresh and sign-out work
 * is launched in the given scope, not run during composition.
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

@Suppress("LongParameterList", "FunctionNaming")
internal class SettingsTabContent(
    private val prefs: Prefs,
    private val openSection: MutableState<String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onSignedOut: () -> Unit,
    private val isAdmin: MutableState<Boolean>,
    private val summary: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val updatedAt: MutableLongState,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // These values are read during composition, so a change to either state holder recomposes
        // this tab.
        val admin = isAdmin.value
        val section = openSection.value

        // remember keeps the same lambda across recompositions and rebuilds it only when a key
        // changes.
        val onSectionChange = remember(openSection) {
            { next: String ->
                openSection.value = next
            }
        }
        val onRefresh = remember(scope, prefs, context, onSignedOut) {
            {
                // The trailing Unit makes the lambda return Unit instead of the Job that launch
                // returns.
                scope.launch { mainScreenRefresh(prefs, context, onSignedOut, summary, error, updatedAt, isAdmin) }
                Unit
            }
        }
        val onSignOut = remember(scope, prefs, context, onSignedOut) {
            {
                scope.launch {
                    // A failed server logout still signs out locally.
                    try {
                        // Api is built from prefs before prefs.signOut runs.
                        Api(prefs).logout()
                    } catch (e: Exception) {
                    }
                    prefs.signOut()
                    WatchService.stop(context)
                    // onSignedOut runs last, after local sign-out and the stopped WatchService.
                    onSignedOut()
                }
                Unit
            }
        }

        SettingsTab(
            prefs = prefs,
            isAdmin = admin,
            openSection = section,
            onSectionChange = onSectionChange,
            onRefresh = onRefresh,
            onSignOut = onSignOut,
        )
    }
}
