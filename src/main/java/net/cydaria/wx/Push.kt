/*
 * Gets this device's Firebase Messaging token and registers it with the server through Api,
 * recording each outcome in the wx_push preferences. register fetches the token and hands it to
 * send, which skips the call when the same token, app version and delivery mode were sent recently
 * without error. A successful call goes to ok and any failure goes to fail. fail schedules
 * register again on the main looper with a doubling delay, and ok resets that delay. ready, status
 * and deliveryLine read the stored outcome back for display, and both outcomes ping LiveUpdates so
 * open screens refresh.
 */
package net.cydaria.wx

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.Executors

/**
 * Fetches this device's push token and registers it with the server, retrying with
 * backoff after failures.
 */
object Push {
    /** Re-send an unchanged token once this much time has passed since the last send. */
    private const val RESEND = 12 * 60 * 60_000L

    /** First push-registration retry after a failure is one minute; doubles per consecutive
     *  failure up to 30 min, resets on success. */
    private const val MAX_RETRY = 30 * 60_000L

    /**
     * Retries are posted here, so a retried register runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread serialises server calls, so two sends never run at once and the stored fields are
     * written in call order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /** Persisted outcome of the last registration attempt, kept in its own small file. */
    private fun sharedPrefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("wx_push", Context.MODE_PRIVATE)

    /**
     * Current backoff delay in ms; 0 means no failure since the last success, so the next failure
     * starts at one minute. Volatile because the executor thread and the main thread both touch
     * it.
     */
    @Volatile
    private var retryMs = 0L
    /**
     * Set while a retry is posted and cleared when it runs, so failures in between add no extra
     * retries.
     */
    @Volatile
    private var retryPending = false

    fun register(ctx: Context, force: Boolean = false) {
        val app = ctx.applicationContext
        val p = Prefs(app)
        // Signed out: nothing is fetched, and no error or retry is recorded.
        if (p.token == null) return
        try {
            // The token arrives asynchronously through the Task listeners; an empty token is
            // treated as a failure so it is retried too.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { t ->
                    if (t.isNullOrBlank()) {
                        fail(app, "Google returned an empty push token")
                    } else {
                        send(app, t, force)
                    }
                }
                .addOnFailureListener { e ->
                    fail(app, "Google push token: ${e.message ?: e.javaClass.simpleName}")
                }
        } catch (e: Exception) {
            // Google Play services absent or broken on this device: there is no push token.
            fail(app, "Google Play services: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * force bypasses the freshness check; retries and token rotation pass true.
     */
    fun send(ctx: Context, token: String, force: Boolean) {
        val app = ctx.applicationContext
        val p = Prefs(app)
        if (p.token == null) return
        // A stored registration only counts when it was made by this app version and under the
        // current delivery mode, so an upgrade or a mode switch causes a resend.
        val verOk = p.pushSentVersion == BuildConfig.VERSION_NAME && p.pushSentMode == p.deliveryMode
        // Any recorded error, however old, causes a resend, so that a success can clear it.
        val hasError = sharedPrefs(app).getString("err", null) != null
        // Example: the same token sent 3 hours ago with no error returns here; the same token sent
        // 13 hours ago is sent again.
        if (!force && verOk && p.pushSent == token &&
            System.currentTimeMillis() - p.pushSentAt < RESEND && !hasError
        ) return
        ioExecutor.execute {
            try {
                val mode = p.deliveryMode
                // Capture the mode at send time so a change during the call isn't recorded
                // as registered.
                Api(p).registerPushBlocking(token)
                // Written only after the call returns without throwing, so a failed attempt keeps
                // the old record and the next check resends.
                p.pushSent = token
                p.pushSentAt = System.currentTimeMillis()
                p.pushSentVersion = BuildConfig.VERSION_NAME
                p.pushSentMode = mode
                ok(app)
            } catch (e: ApiException) {
                fail(app, "Server answered ${e.code}: ${e.message}")
            } catch (e: Exception) {
                fail(app, "Can't reach the server (${e.message ?: e.javaClass.simpleName})")
            }
        }
    }

    private fun ok(ctx: Context) {
        // Read before the error is cleared, so WatchService hears only about the change from not
        // ready to ready.
        val wasReady = ready(ctx)
        sharedPrefs(ctx).edit()
            .putLong("ok_at", System.currentTimeMillis())
            .remove("err").remove("err_at")
            .apply()
        retryMs = 0L
        LiveUpdates.ping("push")
        if (!wasReady) WatchService.modeChanged(ctx)
    }

    /** True once a registration succeeded and no later error has been recorded. */
    fun ready(ctx: Context): Boolean {
        val sp = sharedPrefs(ctx)
        val ok = sp.getLong("ok_at", 0L)
        // Example: ok_at 1000 and err_at 900 is ready; err_at 1000 is not, because a tie counts as
        // failed, the same rule status uses.
        return ok > 0L && (sp.getString("err", null) == null || sp.getLong("err_at", 0L) < ok)
    }

    /** One plain-language line on how a background alert reaches the phone. */
    fun deliveryLine(ctx: Context): String {
        val p = Prefs(ctx)
        // Live mode does not depend on push, so registration state is not shown.
        if (p.deliveryMode == "live") {
            return "Alerts: always-on live connection"
        }
        // When not ready, alerts go through the live connection and the line includes status.
        return if (ready(ctx)) {
            val last = p.pushTestOkAt
            "Alerts: Google Push · ${
                if (last > 0) "last test OK ${clock(last, true)}"
                else "waiting for the first daily test"
            }"
        } else {
            "Alerts: live connection (Google Push isn't registered yet: ${status(ctx)})"
        }
    }

    /**
     * Stores the reason, cut to 200 characters, with its time; a stored error also makes send
     * resend and makes ready false.
     */
    private fun fail(ctx: Context, why: String) {
        sharedPrefs(ctx).edit()
            .putString("err", why.take(200))
            .putLong("err_at", System.currentTimeMillis())
            .apply()
        LiveUpdates.ping("push")
        // One pending retry at a time.
        if (retryPending) return
        // Example: delays of 1, 2, 4, 8 and 16 minutes, then 30 minutes for each later failure
        // until ok resets the delay to 0.
        retryMs = if (retryMs == 0L) 60_000L else minOf(retryMs * 2, MAX_RETRY)
        retryPending = true
        // register and send both pass the application context here, so the delayed lambda holds no
        // activity.
        main.postDelayed({ retryPending = false; register(ctx, force = true) }, retryMs)
    }

    /** Human-readable registration status for settings/diagnostics. */
    fun status(ctx: Context): String {
        val sp = sharedPrefs(ctx)
        val ok = sp.getLong("ok_at", 0L)
        val err = sp.getString("err", null)
        val errAt = sp.getLong("err_at", 0L)
        // An error at or after the last success wins, e.g. err_at equal to ok_at reports not
        // registered.
        if (err != null && errAt >= ok) return "not registered – $err (${timeAgo(errAt)}). Retrying automatically."
        if (ok > 0) return "registered with the server (${timeAgo(ok)})"
        return "not registered yet"
    }

    private fun timeAgo(t: Long): String {
        // Whole minutes elapsed, truncated toward zero.
        val min = (System.currentTimeMillis() - t) / 60_000
        return when {
            min < 1 -> "just now"
            min < 60 -> "$min min ago"
            // Hours below 48 hours, e.g. 150 min gives "2 h ago"; from 2880 min on it shows days,
            // e.g. 3000 min gives "2 days ago".
            min < 60 * 48 -> "${min / 60} h ago"
            else -> "${min / 1440} days ago"
        }
    }
}
