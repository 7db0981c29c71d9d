/*
 * Filters the placed widgets and passes them through a fixed chain of early exits (no match, power
 * state, missing token or closed app) before updating the due ones; Widgets does all listing,
 * drawing and scheduling.
 */
package net.cydaria.wx

import android.content.Context
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refreshes every placed widget, or only the one whose id is given as "only". Unless "force" is set, nothing
// happens while the device is not interactive or battery saver is on. With a token and the app not closed, due
// widgets (all of them when forced) are updated; otherwise they are just redrawn.
class WidgetWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        val force = inputData.getBoolean("force", false)
        // An id of 0 means no filter: only=0 keeps every pair, while only=7 keeps just the pair
        // whose first is 7.
        val only = inputData.getInt("only", 0)
        val ids = Widgets.allIds(app).filter { only == 0 || it.first == only }
        if (ids.isEmpty()) {
            // Only an unfiltered run that finds no widgets lets Widgets stop its scheduling.
            if (only == 0) Widgets.stopIfNone(app)
            return@withContext Result.success()
        }

        // The power state is honored only for runs that are not forced.
        if (!force) {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isInteractive || pm.isPowerSaveMode) return@withContext Result.success()
        }
        // When either holds, all matched widgets are redrawn whatever force or their due state,
        // and the update loop is skipped.
        if (Prefs(app).let { it.token == null || it.appClosed }) {
            ids.forEach { (id, kind) -> Widgets.render(app, id, kind) }
            return@withContext Result.success()
        }

        // One timestamp is taken before the loop, so every widget's due check uses the same
        // instant.
        val now = System.currentTimeMillis()
        for ((id, kind) in ids) {
            if (force || Widgets.due(app, id, now)) {
                Widgets.update(app, id, kind)
            }
        }
        // Success is returned even when no widget was due.
        Result.success()
    }
}
