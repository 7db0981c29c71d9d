/*
 * Renders the action button of an update dialog and picks one of three cases: an in-app update
 * when inApp is set, an external link when url is given, or nothing. In in-app mode the button
 * follows st, so the NeedsPermission state swaps in a permission button. Click lambdas are
 * remembered against the values they capture, so they are rebuilt only when those inputs change.
 */
package net.cydaria.wx

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun UpdateDialogSlot(
    inApp: Boolean, ctx: Context, apk: String, sha: String,
    scope: CoroutineScope, n: JSONObject, busy: Boolean, url: String?,
    onClose: () -> Unit, st: State<UpdateState>
) {
            // When inApp is false and url is null, no button is emitted at all.
            if (inApp) {
                // in-app mode: start the in-app update, or open the install-permission
                // settings when the app may not install packages yet.
                if (st.value is UpdateState.NeedsPermission) {
                    // Retries the update once the install permission has been granted.
                    TextButton(onClick = remember(ctx, apk, sha, scope, n) { { if (Updater.canInstall(ctx)) updateDialogStart(apk, sha, scope, ctx, n) else Updater.openInstallPermission(ctx) } },
                        content = { PermissionButtonContent(ctx) })
                } else {
                    // Starts the in-app update; disabled while busy.
                    TextButton(onClick = remember(apk, sha, scope, ctx, n) { { updateDialogStart(apk, sha, scope, ctx, n) } }, enabled = !busy,
                        content = { UpdateButtonContent(st) })
                }
            } else if (url != null) {
                // external mode: open the update URL in another app, then close.
                TextButton(
                    onClick = remember(ctx, url, onClose) {
                        {
                            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context launch the
                            // viewer, and any launch failure is swallowed.
                            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                            // The dialog closes whether or not the launch succeeded.
                            onClose()
                        }
                    },
                    content = externalUpdateButtonContent
                )
            }
}
