/*
 * Turns alert rows (JSON objects from the server, catch-up reads or a local test) into Android
 * notifications, tones and speech, and keeps a grouped summary notification in step with them.
 * handle is the single entry point for real alerts: it dedupes by id, advances the catch-up
 * cursor, applies the level, development and quiet-hours preferences, then calls post and finally
 * TonePlayer with Speaker chained after the tone. post builds each notification's text from
 * summaryOf and detailLines, then rebuilds the summary through postSummary. catchUp feeds missed
 * alerts through handle oldest first, so the cursor only moves forward. createChannels must run
 * before posting so the channel ids used by the builders exist.
 */
package net.cydaria.wx

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

// One notification channel per independently-controllable delivery class:
object AlertNotifier {
    /**
     * Channel for threat, severe and extreme levels; post picks it for those three levels and
     * CH_INFO for every other level.
     */
    const val CH_SEVERE = "wx_severe"
    const val CH_INFO = "wx_nearby"              // watch-level alerts and test notifications
    const val CH_SERVICE = "wx_running"   // the persistent status-bar icon while a site is watching (IMPORTANCE_LOW)
    const val CH_CONN = "wx_connection"
    const val CH_NEWS = "wx_announcements" // server announcements (maintenance etc)

    /**
     * Intent extra holding the alert's JSON text, capped at 20000 characters by post.
     */
    const val EXTRA_ALERT = "wx_alert_json"
    /**
     * Boolean extra set on the summary's tap intent, in place of a single alert.
     */
    const val EXTRA_LIST = "wx_alert_list"
    /**
     * Group key shared by every alert notification and the summary; postSummary also uses it to
     * pick its own notifications out of the active list.
     */
    const val GROUP = "net.cydaria.wx.ALERTS"
    /**
     * Fixed notification id for the group summary; alert ids come from id.hashCode(), so this
     * value is excluded when children are collected.
     */
    const val SUMMARY_ID = 4300

    /**
     * Creating a channel whose id already exists does not change its importance or sound, so
     * calling this on every launch or test is harmless.
     */
    fun createChannels(ctx: Context) {
        // Channels only exist from Android O; older releases take sound and priority from the
        // builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        NotificationChannel(CH_SEVERE, "Severe weather alerts",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Threat, severe and extreme weather near your sites or you"
            setSound(null, null)          // in-app TonePlayer provides the tone
            enableVibration(true)
            // Starts at once, then three 600 ms buzzes separated by 250 ms pauses.
            vibrationPattern = longArrayOf(0, 600, 250, 600, 250, 600)
        }.also { nm.createNotificationChannel(it) }
        NotificationChannel(CH_INFO, "Showers and storms nearby",
            NotificationManager.IMPORTANCE_HIGH).apply {   // pops up ("heads-up") instead of sliding in quietly
            description = "Watching-level weather near your sites or you, and test notifications (pops up at the top of the screen)"
            setSound(null, null)          // in-app TonePlayer provides the tone
            enableVibration(true)
        }.also { nm.createNotificationChannel(it) }
        // The old channel is retired: a channel's sound and importance are fixed once created,
        // so a differently-behaving replacement needs a new id. Best-effort delete.
        try { nm.deleteNotificationChannel("wx_info") } catch (e: Exception) { }
        NotificationChannel(CH_SERVICE, "Weather Watch running (status bar icon)",
            NotificationManager.IMPORTANCE_LOW).apply {
            description = "Keeps the OSD Weather icon in the status bar while weather watch is running"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }.also { nm.createNotificationChannel(it) }   // IMPORTANCE_LOW: status-bar icon only, no sound/shade pop
        // Connection-problem alert: IMPORTANCE_HIGH so it pops up.
        NotificationChannel(CH_CONN, "Connection problems",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Tells you when the app lost its connection to the weather server, with a Reconnect button"
            setSound(null, null)
        }.also { nm.createNotificationChannel(it) }
        // Removed the same best-effort way as the retired alert channel above; a failure is
        // ignored so setup continues.
        try { nm.deleteNotificationChannel("wx_service") } catch (e: Exception) { }   // old channel
        NotificationChannel(CH_NEWS, "Announcements from Weather Watch",
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Notices from the Weather Watch team, for example planned server maintenance (not weather alerts)"
        }.also { nm.createNotificationChannel(it) }
    }

    /** Opens the app's main screen. */
    fun openAppIntent(ctx: Context): PendingIntent {
        // CLEAR_TOP with NEW_TASK reuses an existing main screen instead of stacking a new one
        // when launched from a notification.
        val intent = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Centralized alert handling: dedupe by id, prefs, level/channel, voice, tone. */
    @Synchronized
    fun handle(ctx: Context, a: JSONObject, quiet: Boolean = false) {
        // The whole method holds the object lock, so two alerts arriving together cannot both pass
        // the seen check or both overwrite seenAlertIds and lastAlertSeen.
        val prefs = Prefs(ctx)
        // A row with no id is keyed by its sent_at text; a row with neither is dropped by the next
        // line.
        val id = a.optString("id").ifBlank { a.optString("sent_at") }
        if (id.isBlank() || id in prefs.seenAlertIds) return
        // Marked seen before any filtering, so an alert muted by level, development setting or
        // quiet mode is still never handled twice.
        prefs.seenAlertIds = prefs.seenAlertIds + id
        // Advance the catch-up cursor to this alert's last modification (server _updated),
        // falling back to sent_at.
        val updated = a.optString("_updated").ifBlank { a.optString("sent_at") }
        if (updated.isNotBlank()) {
            val cur = prefs.lastAlertSeen
            // Plain string comparison, which orders ISO-8601 UTC stamps correctly only while all
            // stamps share one format; the cursor never moves backwards.
            if (cur == null || updated > cur) prefs.lastAlertSeen = updated
        }
        // Background-resume path: record only. No late banners or voice.
        if (quiet) return
        val level = a.optString("level", "watch")
        val isDev = a.optString("kind") == "development"
        // Development alerts are dropped entirely when the development preference is off, after
        // already being recorded as seen.
        if (isDev && !prefs.devAlerts) return
        // Aircraft/ship/platform/FAA rows: no level phrase and never spoken.
        val movingHazard = a.optString("kind") in setOf("faa", "aircraft", "ship", "platform")

        // Per-level push toggle: a level switched off never notifies (banner, sound, or voice).
        if (level !in prefs.notifyLevels) return

        // Quiet hours: the banner still posts, silently, with no tone or voice.
        val silent = Quiet.silences(prefs, level)

        val site = a.optString("site_name").ifBlank { a.optString("location_id") }
        // With no spoken text, threat and motion are joined, e.g. "Large hail, east at 30 mph";
        // either part may be missing.
        val spoken = a.optString("spoken").ifBlank {
            listOf(a.optString("threat"), a.optString("motion")).filter { it.isNotBlank() }.joinToString(", ")
        }
        // Development patterns already say "possible storm development" in their
        // spoken text, so no level phrase is prepended.
        val lead = if (isDev || movingHazard) "" else (LEVEL_PHRASES[level] ?: "")
        // The banner posts even when silent; the return value is ignored here, so tone and voice
        // still play if the OS refused the banner.
        post(ctx, a, id, level, site, spoken, lead, silent)
        if (silent) return
        val speakIt = if (isDev) prefs.devSpeak else prefs.speakLevels.contains(level)
        // Speech happens only for a non-aircraft row whose level or development setting allows
        // speaking and whose spoken text is non-blank.
        val doSpeak = !(movingHazard || !speakIt || spoken.isBlank())
        // Speech is passed as the tone's completion callback so the voice follows the tone instead
        // of overlapping it.
        TonePlayer.play(ctx, level) { if (doSpeak) Speaker.speak(ctx, spoken, lead) }
    }

    /**
     * The one-line alert text: the storm's own words, plus when it reaches the
     * user when an ETA exists.
     */
    fun summaryOf(a: JSONObject): String {
        // Prefer the threat line, then the spoken text, then the level phrase.
        val base = a.optString("threat").takeIf { it.isNotBlank() && it != "null" }
            ?: a.optString("spoken").takeIf { it.isNotBlank() && it != "null" }
            ?: LEVEL_PHRASES[a.optString("level")] ?: "Weather alert"
        var text = base.trim()
        val etaMs = isoMillis(a.optString("eta"))
        // Skipped when the text already mentions arrival, so "arrives" is not stated twice.
        if (etaMs > 0 && !text.contains("arriv", ignoreCase = true))
            text += " · arrives about ${clock(etaMs)}"
        // Caps the line at 138 characters: a 150-character text keeps its first 137, loses
        // trailing spaces and gains an ellipsis.
        return if (text.length > 140) text.take(137).trimEnd() + "…" else text
    }

    /**
     * The supporting detail lines an expanded alert notification shows below the
     * one-line summary: threat, impact, distance and motion, arrival, end, confidence,
     * issuer + when. Missing fields are simply skipped.
     */
    fun detailLines(a: JSONObject): List<String> {
        // Treats blank values and the literal text null as missing, so a JSON null never appears
        // as the word null.
        fun str(key: String): String? =
            a.optString(key).takeIf { it.isNotBlank() && it != "null" }

        val out = ArrayList<String>()
        // The full threat line heads the expanded read-out.
        str("threat")?.let { out.add(it) }
        // With no threat line, the spoken text is the headline.
        if (str("threat") == null) str("spoken")?.let { out.add(it) }
        // Optional impact line, e.g. "Impact: expect heavy rain, gusty winds, little to no hail".
        str("impact")?.let { out.add("Impact: $it") }
        val dist = a.optDouble("distance_mi").takeIf { !it.isNaN() }
        val motion = str("motion")
        if (dist != null || motion != null) {
            // Rounded with US formatting, so 12.4 becomes "12 miles away" regardless of the device
            // locale.
            val where = dist?.let { String.format(Locale.US, "%.0f miles away", it) }
            val mot = motion?.let { "moving $it" }
            // Either half may be absent, e.g. "12 miles away, moving east at 25 mph" or just
            // "moving east at 25 mph".
            out.add(listOfNotNull(where, mot).joinToString(", "))
        }
        // Arrival time with the optional window, e.g. "Arrives about 4:15 PM (4:15-4:35 PM)".
        val etaMs = isoMillis(str("eta"))
        if (etaMs > 0) {
            val window = str("eta_window")?.let { " ($it)" } ?: ""
            out.add("Arrives about ${clock(etaMs)}$window")
        }
        // The alert's end time, when known.
        isoMillis(str("ends")).takeIf { it > 0 }?.let {
            out.add("Until ${clock(it, withDay = true)}")
        }
        // Per-alert confidence, when the row carries it.
        str("confidence")?.let { out.add("Confidence: $it") }
        // Who issued it and when.
        val issued = clock(sentAt(a), withDay = true)
        // Any unknown or empty source is labelled as the radar check.
        val src = when (a.optString("source")) {
            "nws" -> "National Weather Service"
            "faa" -> "FAA National Airspace System status"
            "development" -> "OSD Weather Watch storm development check"
            "test" -> "Test alert"
            "ais" -> "AIS ship data (aisstream.io)"
            "adsb" -> "adsb.lol aircraft data (ADS-B)"
            else -> "OSD Weather Watch radar check"
        }
        out.add("Issued $issued · $src")
        return out
    }

    /**
     * Millisecond time of sent_at, or now when it is absent or does not parse to a positive value.
     */
    fun sentAt(a: JSONObject) = isoMillis(a.optString("sent_at")).let { if (it > 0) it else System.currentTimeMillis() }

    /** Posts one alert notification and refreshes the grouped summary.
     * Returns false if the OS refused to show it. */
    private fun post(ctx: Context, a: JSONObject, id: String, level: String, site: String, spoken: String,
                     lead: String, silent: Boolean = false): Boolean {
        // An explicit headline wins; otherwise development alerts get their own wording and others
        // use the level name, or the raw level if unnamed.
        val title = a.optString("headline").takeIf { it.isNotBlank() && it != "null" }
            ?: if (a.optString("kind") == "development") "Possible thunderstorm development: $site"
            else "${LEVEL_NAMES[level] ?: level}: $site"
        val severe = level in setOf("threat", "severe", "extreme")
        val whenMs = sentAt(a)
        val summary = summaryOf(a)
        // The spoken level phrase, when there is one, becomes the first line of the expanded body,
        // ended with a period.
        val body = (listOfNotNull(lead.ifBlank { null }?.let { "$it." }) + detailLines(a)).joinToString("\n")
        // Deep link extras so the tap opens the exact alert inside the app.
        val open = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setAction("net.cydaria.wx.ALERT." + id.hashCode())
            .putExtra(EXTRA_ALERT, a.put("id", id).toString().take(20000))
        // The request code and the action both derive from the alert id, so each alert gets its
        // own PendingIntent; a shared one would be updated in place and every tap would open the
        // last alert's extras.
        val content = PendingIntent.getActivity(ctx, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // GROUP_ALERT_CHILDREN makes the child carry the sound and vibration, while the summary
        // stays quiet.
        val n = NotificationCompat.Builder(ctx, if (severe) CH_SEVERE else CH_INFO)
            .setSmallIcon(R.drawable.ic_stat_wx)
            .setColor((LEVEL_ARGB[level] ?: 0xFF0878B9L).toInt())
            .setContentTitle(title).setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title))
            .setWhen(whenMs).setShowWhen(true)
            .setGroup(GROUP).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setPriority(if (severe) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(content)
            .setDeleteIntent(dismissIntent(ctx, id.hashCode()))
            .setAutoCancel(true).setSilent(silent).build()
        // The notification id is the alert id's hash, so reposting the same alert replaces its
        // notification rather than adding another.
        return try {
            NotificationManagerCompat.from(ctx).notify(id.hashCode(), n)
            postSummary(ctx, id.hashCode() to n)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * The request code is the alert's hash, so each alert's dismissal gets its own broadcast
     * PendingIntent.
     */
    private fun dismissIntent(ctx: Context, code: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, code, Intent(ctx, AlertDismissReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Rebuilds the grouped summary from the active alert notifications, including a just-posted one. */
    fun postSummary(ctx: Context, justPosted: Pair<Int, Notification>? = null) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val notifs: List<Notification> = try {
            // Children are this group's notifications minus the summary itself; reading them can
            // throw, in which case the summary is left as it was.
            val mine = nm.activeNotifications
                .filter { it.notification.group == GROUP && it.id != SUMMARY_ID }
                .map { it.id to it.notification }
                // a just-posted alert may not be in activeNotifications() yet: include it explicitly, deduped by id.
                .filter { justPosted == null || it.first != justPosted.first }
                .toMutableList<Pair<Int, Notification>>()
            // Any copy with the same id was filtered out above, so the just-posted alert appears
            // exactly once.
            if (justPosted != null) mine.add(justPosted)
            // Newest first by post time, so the first entry drives the summary's title, tint and
            // time.
            mine.map { it.second }.sortedByDescending { it.`when` }
        } catch (e: Exception) { return }
        // No children left means the summary is removed, keeping no empty group header in the
        // shade.
        if (notifs.isEmpty()) {
            try { nm.cancel(SUMMARY_ID) } catch (e: Exception) { }
            return
        }

        // One line per active notification: its own title+text.
        val inbox = NotificationCompat.InboxStyle()
        // With 9 alerts, six lines are listed, then "+ 3 more" and the count "9 weather alerts".
        notifs.take(6).forEach { n ->
            val ex = n.extras
            val time = clock(n.`when`)
            inbox.addLine("$time  ${ex.getCharSequence(Notification.EXTRA_TITLE) ?: ""} – ${ex.getCharSequence(Notification.EXTRA_TEXT) ?: ""}")
        }
        if (notifs.size > 6) inbox.addLine("+ ${notifs.size - 6} more")
        val count = "${notifs.size} weather alert${if (notifs.size == 1) "" else "s"}"
        inbox.setSummaryText(count)

        val open = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setAction(GROUP).putExtra(EXTRA_LIST, true)
        val newest = notifs.first()
        // Posted on CH_INFO and silent, so refreshing it never makes its own sound.
        val sum = NotificationCompat.Builder(ctx, CH_INFO)
            .setSmallIcon(R.drawable.ic_stat_wx)
            .setColor(newest.color)   // inherit the newest child's tint, summary stays color-coded
            .setContentTitle(count).setContentText(newest.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
            .setStyle(inbox)
            .setWhen(newest.`when`).setShowWhen(true)
            .setGroup(GROUP).setGroupSummary(true).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(
                PendingIntent.getActivity(ctx, SUMMARY_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true).setSilent(true).build()
        try {
            NotificationManagerCompat.from(ctx).notify(SUMMARY_ID, sum)
        } catch (e: SecurityException) { }
    }

    /** Speak the one-shot preview line. Stops any current line first so rapid taps
     * don't talk over each other; pass voiceKey to audition a specific voice
     * without changing the saved choice. */
    fun preview(ctx: Context, level: String, voiceKey: String? = null) {
        // Cuts off any line still speaking before the new tone begins.
        Speaker.stop()
        TonePlayer.play(ctx, level) {
            Speaker.speak(ctx,
                "Severe thunderstorm with quarter size hail, 12 miles west of Home, moving east at 25 miles per hour. Estimated arrival 4:15 PM.",
                LEVEL_PHRASES[level], voiceKey)
        }
    }

    /**
     * Post one local test alert (id "test-<time>") through the real severe
     * channel + level-severe tone + TTS. Returns false if the OS isn't allowed
     * to notify (denied permission or a blocked channel), so the caller can say so.
     */
    fun sendTest(ctx: Context): Boolean {
        // Ensures the channels exist before checking whether notifications are enabled and
        // posting.
        createChannels(ctx)
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
        val prefs = Prefs(ctx)
        val id = "test-${System.currentTimeMillis()}"
        // Recorded as seen so the same id never passes through handle again; under handle's lock,
        // so an alert handled at the same time keeps its own seen id.
        synchronized(this) { prefs.seenAlertIds = prefs.seenAlertIds + id }
        val fake = JSONObject()
            .put("id", id)
            .put("level", "severe")
            .put("site_name", "Test")
            .put("sent_at", Api.isoUtc(0))   // now
            .put("threat", "Test alert: severe thunderstorm with quarter size hail (this is only a test)")
            .put("spoken", "This is a test. Weather alerts will show, sound and speak like this.")
            .put("motion", "from the west 25 mph")
            .put("distance_mi", 12)
            .put("eta", Api.isoUtc(-25 * 60_000L))   // 25 minutes from now
            .put("source", "test")
        // Goes straight to post, bypassing handle's level, development and quiet-hours checks.
        val posted = post(ctx, fake, id, "severe", "Test",
            "This is a test. Weather alerts will show, sound and speak like this.",
            LEVEL_PHRASES["severe"] ?: "")
        // Tone and speech follow only a banner the OS accepted, so a refused test stays fully
        // silent.
        if (posted) {
            TonePlayer.play(ctx, "severe") {
                Speaker.speak(ctx, "This is a test. Weather alerts will show, sound and speak like this.",
                    LEVEL_PHRASES["severe"])
            }
        }
        return posted
    }

    /**
     * Catch up on alerts missed while idle. Every returned alert is recorded, but only
     * those sent within the last two hours get a banner/tone/voice. Without a cursor the
     * last six hours are read.
     */
    @Throws(JSONException::class)
    fun catchUp(ctx: Context) {
        val prefs = Prefs(ctx)
        // Without a token no request is made.
        if (prefs.token == null) return
        // A missing cursor reads the last six hours; a positive offset passed to isoUtc means that
        // many milliseconds in the past.
        val since = prefs.lastAlertSeen ?: Api.isoUtc(6 * 3_600_000L)
        val rows = Api(prefs).alertsSinceBlocking(since)
        // Cut-off two hours back: an alert sent before this is only recorded, not announced.
        val speakable = Api.isoUtc(2 * 3_600_000L)
        val all = (0 until rows.length()).map { rows.getJSONObject(it) }
        // Oldest first by _updated; alerts sent more than two hours ago are recorded quietly.
        for (a in all.sortedBy { it.optString("_updated") }) {
            // String comparison of ISO stamps; a row sent three hours ago sorts below the two-hour
            // cut-off and is handled quietly, and a row missing sent_at is also quiet.
            val quiet = a.optString("sent_at") < speakable
            handle(ctx, a, quiet)
        }
    }
}
