/*
 * After boot, restarts the watch service, alert schedule, motion tracking and push registration,
 * but only for a signed-in device the user has not closed.
 */
package net.cydaria.wx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Prefs(context).token == null || Prefs(context).appClosed) return
        WatchService.start(context)
        AlertWorker.schedule(context)
        Motion.start(context)
        Push.register(context)
    }
}
