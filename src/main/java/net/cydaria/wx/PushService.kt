/*
 * Receives Firebase Cloud Messaging callbacks and routes each data message by its type field. A
 * rotated token goes straight to Push.send with force, so the server gets it without waiting for
 * the resend interval. Messages are dropped when signed out. While AppClose reports the app
 * closed, every type except alert, ptest and announce is also dropped. Acknowledgements and
 * condition refreshes run on the service's own single-thread executor so the callback returns
 * quickly. Alert display is posted to the main thread, and the other notifications are built and
 * posted directly from the callback.
 */
package net.cydaria.wx

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.Executors
import org.json.JSONObject

/** Handles FCM messages and token rotation. */
class PushService : FirebaseMessagingService() {

    /**
     * Acknowledgements and condition refreshes from this service run one at a time, in the order
     * they arrive.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /** Best-effort delivery acknowledgement, run off the FCM callback thread. */
    private fun ackAsync(ctx: Context, id: String) {
        // Errors are swallowed, and a lost acknowledgement is not retried here.
        ioExecutor.execute {
            try {
                // "push" tells the server which path the alert arrived by.
                Api(Prefs(ctx)).ackAlertBlocking(id, "push")
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        // Queued acknowledgements still run; the idle thread then ends.
        ioExecutor.shutdown()
        super.onDestroy()
    }

    override fun onNewToken(token: String) {
        val app = applicationContext
        // A rotated token silently breaks delivery — re-register immediately, forced.
        Push.send(app, token, force = true)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val app = applicationContext
        val p = Prefs(app)
        if (p.token == null) return  // Signed out — ignore stray pushes.
        // Alerts, push tests and announcements are handled even when the app is closed.
        val typ = msg.data["type"]
        // Example: a "wake" or "changed" message is ignored while the app is closed, but an
        // "alert" is still shown.
        if (!(typ == "alert" || typ == "ptest" || typ == "announce") && AppClose.isClosed(app)) return
        // Notification channels precede any notify.
        AlertNotifier.createChannels(app)
        val d = msg.data
        when (typ) {
            // Relayed alert: show it.
            "alert" -> {
                // A missing or unparsable alert payload ends handling silently, before any
                // acknowledgement.
                val raw = d["alert"] ?: return
                val alert = try { JSONObject(raw) } catch (_: Exception) { return }
                // Cache the quiet-hours settings sent along with the alert, if they parse.
                d["quiet"]?.let {
                    // The JSON is parsed only to check it; the raw string is stored for
                    // Quiet.read, and invalid settings leave the previous cache in place.
                    try { JSONObject(it); p.quietJson = it } catch (_: Exception) { }
                }
                // Acknowledged before display, and only when the alert carries a non-blank id.
                alert.optString("id").takeIf { it.isNotBlank() }?.let { ackAsync(app, it) }
                Speaker.init(app)
                // Display runs later on the main thread; this method carries on without waiting
                // for it.
                Handler(Looper.getMainLooper()).post { AlertNotifier.handle(app, alert) }
                val level = alert.optString("level")
                // Test alerts are shown and acknowledged, but never start the watcher or ping
                // listeners.
                if (alert.optBoolean("test")) return
                // Example: in push mode a "moderate" alert starts nothing and a "severe" one
                // starts the watcher. Outside push mode any alert starts it if it is not
                // connected.
                if (WatchService.pushMode(app)) {
                    if (level == "severe" || level == "extreme") WatchService.start(app, reason = "severe")
                } else if (!WatchService.connected) WatchService.start(app)
                LiveUpdates.ping("alert")
            }
            // Announcement: shown with the sender's name when one is given.
            "announce" -> {
                // A blank sender counts as none, so no signature line is added.
                val from = d["sent_by"]?.takeIf { it.isNotBlank() }
                // The title is capped at 80 characters and the text at 500.
                val title = (d["title"] ?: "Weather Watch").take(80)
                val text = (d["text"] ?: "").take(500)
                val n = NotificationCompat.Builder(app, "wx_announcements")
                    .setSmallIcon(R.drawable.ic_stat_wx)
                    .setColor(0xFF0878B9.toInt())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(if (from != null) "$text\n— $from" else text))
                    .setContentIntent(AlertNotifier.openAppIntent(app))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    // Honour quiet hours here too.
                    .setSilent(Quiet.activeNow(Quiet.read(p)))
                    .setAutoCancel(true)
                    .build()
                // The id is 5000 + (hash and 0x3fff), between 5000 and 21383, so a message with
                // the same id (or the same title, when there is no id) replaces the earlier one
                // and never takes the test notification's 4343.
                try { NotificationManagerCompat.from(app).notify(5000 + ((d["id"] ?: title).hashCode() and 0x3fff), n) }
                catch (_: SecurityException) { /* POST_NOTIFICATIONS denied */ }
            }
            // Request to start the watcher if it isn't connected.
            "wake" -> if (!WatchService.connected) WatchService.start(app)
            // A push test shown as a local notification.
            "test" -> {
                // Defaults to a fixed line when the message has no text.
                val text = d["text"] ?: "Google Push test"
                val n = NotificationCompat.Builder(app, "wx_nearby")
                    .setSmallIcon(R.drawable.ic_stat_wx)
                    .setColor(0xFF0878B9.toInt())
                    .setContentTitle("Google Push test")
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(AlertNotifier.openAppIntent(app))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .build()
                // A fixed id, so each new test notification replaces the previous one.
                try { NotificationManagerCompat.from(app).notify(4343, n) }
                catch (_: SecurityException) { /* POST_NOTIFICATIONS denied */ }
            }
            // The daily end-to-end test: record it and acknowledge, no notification.
            "ptest" -> {
                val id = d["id"]
                // Only ids starting with "ptest-" are recorded and acknowledged; others are
                // ignored.
                if (id != null && id.startsWith("ptest-")) {
                    // This time is what deliveryLine shows as the last successful test.
                    p.pushTestOkAt = System.currentTimeMillis()
                    ackAsync(app, id)
                    LiveUpdates.ping("push")
                }
            }
            // The conditions changed: refresh the snapshot and nudge any open screens.
            "changed" -> {
                // Pinged before the fetch, so open screens react at once.
                LiveUpdates.ping("status")
                ioExecutor.execute {
                    try {
                        // A null result saves nothing; any error drops the refresh quietly.
                        Api(p).conditionsBlocking()?.let { Conditions.save(p, it); WatchService.conditionsChanged() }
                        // In push mode with the watcher stopped, it is started when WatchService
                        // judges it needed in the background.
                        if (WatchService.pushMode(app) && !WatchService.running() &&
                            WatchService.neededInBackground(app)) WatchService.start(app)
                    } catch (_: Exception) { }
                }
            }
        }
    }
}
