/*
 * Keeps a persisted closed flag for a signed-in app. Closing sets the flag, cancels alert work and
 * motion, then notifies the server off-thread. Reopening clears the flag, reschedules alerts and
 * refreshes conditions. isClosed also closes the app when its task list is empty and WatchService
 * is not on screen.
 */
package net.cydaria.wx

import android.app.ActivityManager
import android.content.Context

import androidx.work.WorkManager

object AppClose {
    fun taskGone(ctx: Context): Boolean {
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // An empty task list counts as gone; a failed query answers false, which keeps
            // isClosed from closing.
            am.getAppTasks().isEmpty()
        } catch (e: Exception) {
            false
        }
    }

    fun isClosed(ctx: Context): Boolean {
        val p = Prefs(ctx.applicationContext)
        if (p.token == null) return false
        if (p.appClosed) return true
        if (!WatchService.onScreen && taskGone(ctx)) {
            close(ctx)
            return true
        }
        return false
    }

    fun close(ctx: Context, after: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        val p = Prefs(app)
        // Already closed or signed out: only the callback runs, synchronously on the caller's
        // thread.
        if (p.token == null || p.appClosed) {
            after?.invoke()
            return
        }
        p.appClosed = true
        try {
            WorkManager.getInstance(app).cancelUniqueWork("wx-alerts")
        } catch (_: Exception) {
        }
        try {
            Motion.stop(app)
        } catch (_: Exception) {
        }
        // The blocking server call and then the callback run on a new thread; the callback runs
        // even if the call fails.
        Thread {
            try {
                Api(p).closeDeviceBlocking()
            } catch (_: Exception) {
            }
            try {
                after?.invoke()
            } catch (_: Exception) {
            }
        }.start()
    }

    fun reopen(ctx: Context): Boolean {
        val app = ctx.applicationContext
        val p = Prefs(app)
        if (!p.appClosed) return false
        p.appClosed = false
        if (p.token == null) return true
        try {
            AlertWorker.schedule(app)
        } catch (_: Exception) {
        }
        Thread {
            try {
                val j = Api(p).conditionsBlocking()
                if (j != null) Conditions.save(p, j)
            } catch (_: Exception) {
            }
        }.start()
        return true
    }
}
