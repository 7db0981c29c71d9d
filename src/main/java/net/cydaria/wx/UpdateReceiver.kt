/*
 * Turns a PackageInstaller status broadcast into an Updater.state value the UI can show. A status
 * asking for the user's confirmation launches the installer's confirm screen and leaves the state
 * unchanged. Success sets Done. Every other status becomes Failed with a readable reason, which
 * adds the installer's own message for conflicts and unknown codes.
 */
package net.cydaria.wx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// Receives the result of a PackageInstaller session.
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra yields the default, which matches no case below and ends in the
        // generic failure text.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs the user to confirm; show its dialog.
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // API 33 added the typed getParcelableExtra, and older versions use the deprecated
                // untyped call.
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            confirm?.let {
                try {
                    // A receiver has no activity task, so the confirm screen needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                }
            }
            return
        }
        if (status == PackageInstaller.STATUS_SUCCESS) Updater.state.value = UpdateState.Done
        else {
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            Updater.state.value = UpdateState.Failed(
                when (status) {
                    PackageInstaller.STATUS_FAILURE_BLOCKED ->
                        "Your phone blocked the install (on Samsung phones, turn off Auto Blocker first)"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "The update was cancelled"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "This update can't install over the current app" + (msg?.let { " ($it)" } ?: "")
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "Not enough storage for the update"
                    else -> "The update didn't install" + (msg?.let { " ($it)" } ?: "")
                })
        }
    }
}
