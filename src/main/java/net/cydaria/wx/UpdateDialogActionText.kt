/*
 * Reads st.value during composition, so the label recomposes whenever the update state changes.
 * Every state other than Failed shows "Update now".
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Button label reads "Try again" after a failed update. */
private class UpdateDialogActionText(
    private val st: State<UpdateState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (st.value is UpdateState.Failed) "Try again" else "Update now")
    }
}

/** The in-app update button's label, as UpdateDialogSlot's content lambda draws it. */
@Composable
fun RowScope.UpdateButtonContent(st: State<UpdateState>) = UpdateDialogActionText(st)(this)

/** The external-mode button's label: the update opens in another app. */
val externalUpdateButtonContent: @Composable RowScope.() -> Unit = { Text("Get the update") }
