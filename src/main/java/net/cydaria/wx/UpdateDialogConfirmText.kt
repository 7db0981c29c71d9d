/*
 * Picks the confirm button label on each recomposition: "Update now" when Updater.canInstall(ctx)
 * returns true, otherwise "Open setting".
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class UpdateDialogConfirmText(
    private val ctx: Context,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (Updater.canInstall(ctx)) "Update now" else "Open setting")
    }
}

/** The permission-state button's label, as UpdateDialogSlot's content lambda draws it. */
@Composable
fun RowScope.PermissionButtonContent(ctx: Context) = UpdateDialogConfirmText(ctx)(this)
