/*
 * The periodic background job for a signed-in app that is not closed: it catches up on alerts
 * missed while no stream was open (AlertNotifier.catchUp, oldest first) and then lets
 * BackgroundLocation post a fresh fix when one is due. schedule enqueues it once under the unique
 * name that AppClose cancels.
 */
package net.cydaria.wx

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlertWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        val p = Prefs(app)
        // Signed out or closed: nothing to catch up on until the app is opened again.
        if (p.token == null || p.appClosed) return@withContext Result.success()
        // A failed read is retried by WorkManager's backoff; the cursor has not moved.
        try { AlertNotifier.catchUp(app) } catch (e: Exception) { return@withContext Result.retry() }
        BackgroundLocation.check(app, p)
        Result.success()
    }

    companion object {
        /** Unique name of the periodic job; AppClose.close cancels it. */
        const val JOB = "wx-alerts"

        /** Start the periodic catch-up. Safe to call again. */
        fun schedule(ctx: Context) {
            // Fifteen minutes is WorkManager's minimum, and BackgroundLocation's shortest gap.
            val req = PeriodicWorkRequestBuilder<AlertWorker>(15L, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves a job already enqueued, and its timing, untouched.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(JOB, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
