/*
 * Keeps home-screen weather and radar widgets in step with the server. Each widget's settings,
 * cached data, timestamp, last error and background key live in one SharedPreferences file under
 * keys suffixed with the widget id, and its radar and background images are files under
 * filesDir/widgets. setPlace records a place and clears the cache. schedule and refreshNow enqueue
 * WidgetWorker runs, and update fetches data, writes the keys and images, then calls render. views
 * reads only that stored state, so it can run at any time and shows a note face whenever data is
 * missing.
 */
package net.cydaria.wx

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Home-screen widgets: placement, per-widget settings, scheduled refresh and rendering.
 */
object Widgets {
    /**
     * Name of the preferences file holding the place_, label_, data_, at_, err_ and bgkey_ keys
     * for every widget.
     */
    private const val SP = "wx_widgets"
    /**
     * Unique name of the periodic job, shared by schedule and stopIfNone so both act on the same
     * job.
     */
    private const val JOB = "wx-widgets"
    /**
     * Prefix for one-shot work names; refreshNow adds "-id" when only one widget is refreshed.
     */
    private const val SOON = "wx-widgets-now"

    /** Provider class per widget kind. */
    val PROVIDERS = mapOf(
        "wx_small" to WeatherSmallWidget::class.java,
        "wx_medium" to WeatherMediumWidget::class.java,
        "radar_small" to RadarSmallWidget::class.java,
        "radar_large" to RadarLargeWidget::class.java,
    )

    /**
     * Mode 0 is MODE_PRIVATE; going through applicationContext reaches the same file whichever
     * context is passed.
     */
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences(SP, 0)
    /**
     * mkdirs runs on every call so the directory exists before writeBytes or delete use the path.
     */
    private fun picFile(ctx: Context, id: Int) = File(File(ctx.filesDir, "widgets").apply { mkdirs() }, "radar-$id.webp")
    /** Per-widget background image, fetched from the server at the widget's size. */
    private fun bgFile(ctx: Context, id: Int) = File(File(ctx.filesDir, "widgets").apply { mkdirs() }, "bg-$id.webp")

    // ── config ──────────────────────────────────────────────────────────

    /** Every placed widget as (id, type), across all the provider classes. */
    fun allIds(ctx: Context): List<Pair<Int, String>> {
        val mgr = AppWidgetManager.getInstance(ctx)
        // A provider that throws contributes an empty list, so the other kinds are still returned;
        // results follow PROVIDERS order.
        return PROVIDERS.flatMap { (kind, cls) ->
            try { mgr.getAppWidgetIds(ComponentName(ctx, cls)).map { it to kind } }
            catch (_: Exception) { emptyList() }
        }
    }

    /**
     * Scans every placed widget; null when the id is not currently placed.
     */
    fun kindOf(ctx: Context, id: Int): String? = allIds(ctx).firstOrNull { it.first == id }?.second
    /**
     * Null means the widget was never set up; update and views both branch on this.
     */
    fun place(ctx: Context, id: Int): String? = sp(ctx).getString("place_$id", null)
    fun label(ctx: Context, id: Int): String = sp(ctx).getString("label_$id", null) ?: "My location"

    /**
     * Changing the place drops the old data, timestamp, error and background key and deletes both
     * images, so the previous place never shows; with at_ gone, due() is true at once.
     */
    fun setPlace(ctx: Context, id: Int, place: String, label: String) {
        sp(ctx).edit().putString("place_$id", place).putString("label_$id", label)
            .remove("data_$id").remove("at_$id").remove("err_$id").remove("bgkey_$id").apply()
        picFile(ctx, id).delete()
        bgFile(ctx, id).delete()
    }

    /**
     * Clears the same state as setPlace plus the place and label themselves, leaving nothing for
     * this id.
     */
    fun forget(ctx: Context, id: Int) {
        sp(ctx).edit().remove("place_$id").remove("label_$id").remove("data_$id").remove("at_$id").remove("err_$id").remove("bgkey_$id").apply()
        picFile(ctx, id).delete()
        bgFile(ctx, id).delete()
    }

    // ── scheduling ──────────────────────────────────────────────────────

    /** Start periodic refresh. Safe to call again. */
    fun schedule(ctx: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval; due() can hold a widget back
        // for longer.
        val req = PeriodicWorkRequestBuilder<WidgetWorker>(15L, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true).build())
            .build()
        // KEEP leaves a job already enqueued under JOB, and its timing, untouched, so repeated
        // calls add nothing.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(JOB, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /**
     * Cancels only the periodic job; any one-shot refresh already queued still runs.
     */
    fun stopIfNone(ctx: Context) { if (allIds(ctx).isEmpty()) WorkManager.getInstance(ctx).cancelUniqueWork(JOB) }

    /**
     * A one-shot refresh. REPLACE, so a new request supersedes one queued under the same name.
     *
     * [only] limits the refresh to one widget (0 = all); [force] is handed to the worker.
     */
    fun refreshNow(ctx: Context, force: Boolean, only: Int = 0) {
        // Needs only a network connection, unlike the periodic job, which also requires battery
        // not low.
        val req = OneTimeWorkRequestBuilder<WidgetWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("force" to force, "only" to only))
            .build()
        // A unique name per target, so a single-widget refresh doesn't replace a full one.
        val name = SOON + if (only != 0) "-$only" else ""
        // Example: refreshNow(ctx, true, 7) uses "wx-widgets-now-7" and replaces only an earlier
        // request for widget 7, while refreshNow(ctx, false) uses "wx-widgets-now".
        WorkManager.getInstance(ctx).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, req)
    }

    /** Queue a refresh if any widget is placed; errors are ignored. */
    fun catchUp(ctx: Context) {
        // Refreshes all widgets without force.
        try { if (allIds(ctx).isNotEmpty()) refreshNow(ctx, false) } catch (_: Exception) {}
    }

    /**
     * Is this widget overdue? Its wanted interval (next_min, clamped to 15..120 minutes)
     * less one minute must have passed since the last successful fetch.
     */
    fun due(ctx: Context, id: Int, now: Long = System.currentTimeMillis()): Boolean {
        val sp = sp(ctx)
        // Zero when never fetched, so the check below passes for any current time.
        val lastAt = sp.getLong("at_$id", 0L)
        // Missing or unparseable data falls back to 30 minutes.
        val wantMin = try { JSONObject(sp.getString("data_$id", "{}") ?: "{}").optInt("next_min", 30) }
        catch (_: Exception) { 30 }
        // Example: next_min 30 gives 29 minutes (1,740,000 ms); 5 is clamped to 15, giving 14; 500
        // is clamped to 120, giving 119.
        val gate = (wantMin.coerceIn(15, 120) - 1) * 60_000L
        // A clock set behind lastAt gives a negative difference, so the widget stays not due until
        // time catches up.
        return now - lastAt >= gate
    }

    // ── updating ────────────────────────────────────────────────────────

    fun update(ctx: Context, id: Int, kind: String) {
        val prefs = Prefs(ctx)
        val saved = place(ctx, id) ?: return // never set up — leave it on the setup face
        // No sign-in: just render the "sign in" face and leave.
        if (prefs.token == null) { render(ctx, id, kind); return }
        val api = Api(prefs)
        // Device location is used only for "here" outside zip mode; otherwise loc is null.
        val loc: Location? = if (saved == "here" && !prefs.zipMode) WatchService.lastKnown(ctx) else null
        try {
            // The network calls here are blocking, so update must not run on the main thread.
            val weather = api.widgetWeatherBlocking(saved, loc)
            if (kind.startsWith("radar")) {
                val (w, h) = picSize(ctx, id, kind)
                // The radar image is requested at the pixel size from picSize.
                val png = api.widgetRadarBlocking(saved, loc, w, h, 8)
                // Responses of 100 bytes or fewer are not written, so the previous image stays on
                // disk.
                if (png.size > 100) picFile(ctx, id).writeBytes(png)
            }
            if (kind.startsWith("wx")) {
                val bgNeed = weather.optJSONObject("bg")
                if (bgNeed != null) {
                    val (w, h) = picSize(ctx, id, kind)
                    // Example: key "rain" on a 600×360 tile becomes "rain|600×360"; resizing the
                    // widget changes the key and forces a new fetch.
                    val key = bgNeed.optString("key") + "|$w×$h"
                    val cached = bgFile(ctx, id)
                    // Fetch only when the key or tile size changed, or the file is missing.
                    if (key != sp(ctx).getString("bgkey_$id", null) || !cached.exists()) {
                        // A background failure is swallowed here, so it neither marks the widget
                        // offline nor stops the weather data from being saved.
                        try {
                            val png = api.widgetBgBlocking(bgNeed.optString("n"), w, h,
                                bgNeed.optString("mood"), bgNeed.optDouble("fy", 0.5))
                            if (png.size > 100) {
                                cached.writeBytes(png)
                                // The key is stored only after the image is written, so a failed
                                // or tiny response is retried on the next update.
                                sp(ctx).edit().putString("bgkey_$id", key).apply()
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
            // Only reached when every uncaught call succeeded; clearing err_ removes the offline
            // marking in views.
            sp(ctx).edit()
                .putString("data_$id", weather.toString())
                .putLong("at_$id", System.currentTimeMillis())
                .remove("err_$id").apply()
        } catch (e: ApiException) {
            // 401 → "signin"; 400 whose message contains "Location" (any case) → "location";
            // anything else → "error". data_ and at_ are left as they were, so cached data keeps
            // showing.
            val err = when (e.code) { 401 -> "signin"; 400 -> if ((e.message ?: "").contains("Location", true)) "location" else "error"; else -> "error" }
            sp(ctx).edit().putString("err_$id", err).apply()
        } catch (e: Exception) {
            // Any other failure, including a radar fetch that throws, is recorded as "offline",
            // and the new weather data is not saved.
            sp(ctx).edit().putString("err_$id", "offline").apply()
        }
        // Runs after success and after either failure, so the widget shows the new data or error
        // state.
        render(ctx, id, kind)
    }

    private fun picSize(ctx: Context, id: Int, kind: String): Pair<Int, Int> {
        // Example: wx_medium reporting min width 300 and max height 180 gives long side 600, s = 1
        // and 600×360; radar_large at 500×500 gives 1000, s = 0.8 and 800×800.
        val opts = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(id)
        // Sizes can be missing or tiny before the launcher reports them; fall back to a
        // default size for each kind.
        val wDefault = when (kind) { "wx_small" -> 180; "wx_medium", "radar_large" -> 320; else -> 160 }
        val hDefault = when (kind) { "wx_small" -> 70; "radar_large" -> 320; else -> 160 }
        // Width uses the minimum-width option but height uses the maximum-height option; reported
        // values of 40 or less (30 for height) count as unreported.
        val wWant = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, wDefault).takeIf { it > 40 } ?: wDefault
        val hWant = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, hDefault).takeIf { it > 30 } ?: hDefault
        // ×2, scaled uniformly so the long side fits 800 px, keeping the aspect ratio.
        val cap = 800
        val boost = 2.0
        val longSide = maxOf(wWant, hWant) * boost
        val s = if (longSide > cap) cap / longSide else 1.0
        val w = (wWant * boost * s).toInt().coerceIn(120, cap)
        // The floors (width 120, height 60 for wx and 120 for radar) apply after scaling, so very
        // small tiles can lose their aspect ratio.
        val h = (hWant * boost * s).toInt().coerceIn(if (kind.startsWith("wx")) 60 else 120, cap)
        return w to h
    }

    // ── rendering ───────────────────────────────────────────────────────

    private fun deg(v: Any?) = (v as? Number)?.toInt()?.let { "$it°" } ?: "--°"
    /**
     * Any unlisted or null condition shows the thermometer.
     */
    private fun emoji(kind: String?, day: Boolean) = when (kind) {
        "clear" -> if (day) "☀️" else "🌙"; "partly" -> if (day) "⛅" else "☁️"
        "cloudy" -> "☁️"; "fog" -> "🌫️"; "rain", "drizzle" -> "🌧️"; "snow" -> "❄️"
        "sleet" -> "🌨️"; "thunder" -> "⛈️"; "wind" -> "💨"; else -> "🌡️"
    }
    /** An ISO timestamp (read as UTC) as a clock time ("9:07 AM"); blank if it can't be read. */
    private fun clock(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val z = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            // take(19) keeps up to whole seconds and drops fractions and any zone suffix, which is
            // why the text is read as UTC; the output formatter uses the device's default time
            // zone.
            val d = z.parse(iso.take(19)) ?: return ""
            java.text.SimpleDateFormat("h:mm a", java.util.Locale.US).format(d)
        } catch (_: Exception) { "" }
    }

    /**
     * Any kind not matched falls to the large radar layout.
     */
    private fun layoutOf(kind: String) = when (kind) {
        "wx_small" -> R.layout.widget_wx_small; "wx_medium" -> R.layout.widget_wx_medium
        "radar_small" -> R.layout.widget_radar_small; else -> R.layout.widget_radar_large
    }

    /** Tap → open the app on the widget's place. No place yet (and signed in) → pick one. */
    private fun openIntent(ctx: Context, id: Int, kind: String, place: String?, weather: JSONObject?): PendingIntent {
        val prefs = Prefs(ctx)
        // Without a token the tap always goes to MainActivity, even when no place is set.
        val intent = if (place == null && prefs.token != null)
            Intent(ctx, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        else Intent(ctx, MainActivity::class.java).apply {
            action = "net.cydaria.wx.WIDGET_OPEN"; putExtra("what", if (kind.startsWith("radar")) "radar" else "weather")
            putExtra("place", place ?: "here")
            // Coordinates + name of the place, when known.
            weather?.let { j ->
                if (!j.isNull("lat")) putExtra("lat", j.optDouble("lat"))
                if (!j.isNull("lon")) putExtra("lon", j.optDouble("lon"))
                putExtra("name", j.optString("place"))
            }
        }
        // A per-widget data URI keeps the intents of different widgets distinct, so
        // FLAG_UPDATE_CURRENT on one does not overwrite another's extras.
        intent.data = Uri.parse("osdwx://widget/$id")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The widget id doubles as request code; FLAG_IMMUTABLE states mutability, which recent
        // Android versions require.
        return PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun render(ctx: Context, id: Int, kind: String) {
        val views = views(ctx, id, kind)
        // Failures to update the widget are ignored.
        try { AppWidgetManager.getInstance(ctx).updateAppWidget(id, views) } catch (_: Exception) {}
    }

    /** The content views for one widget, as passed to updateAppWidget(). */
    fun views(ctx: Context, id: Int, kind: String): RemoteViews {
        val views = RemoteViews(ctx.packageName, layoutOf(kind))
        val sp = sp(ctx)
        val place = place(ctx, id)
        // Corrupt JSON is treated the same as no data.
        val weather = try { sp.getString("data_$id", null)?.let { JSONObject(it) } } catch (_: Exception) { null }
        val err = sp.getString("err_$id", null)
        val hasToken = Prefs(ctx).token != null

        // The whole tile opens the app.
        views.setOnClickPendingIntent(android.R.id.background, openIntent(ctx, id, kind, place, weather))

        // Priority: sign-in, then place, then errors only when no cached data exists; with cached
        // data an error shows only as "offline" on the time line.
        val note = when {
            !hasToken -> "Sign in to OSD Weather Watch"
            place == null -> "Tap to choose a place"
            weather == null && err == "location" -> "Open the app once so it knows where this phone is"
            weather == null && err != null -> "Can't reach the server right now"
            weather == null -> "Loading…"
            else -> null
        }
        // Note and body are mutually exclusive: exactly one of them is visible.
        views.setViewVisibility(R.id.w_note, if (note != null) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.w_body, if (note != null) View.GONE else View.VISIBLE)
        if (note != null) views.setTextViewText(R.id.w_note, note)

        if (weather != null && note == null) {
            val day = weather.optBoolean("is_day", true)
            val pl = weather.optString("place").ifBlank { label(ctx, id) }
            // Only the text before the first comma is shown, so "Austin, TX" becomes "Austin"; the
            // pin marks "here" on every kind except wx_small.
            views.setTextViewText(R.id.w_place, if (place == "here" && kind != "wx_small") "📍 ${pl.substringBefore(",")}" else pl.substringBefore(","))
            views.setTextViewText(R.id.w_temp, deg(weather.opt("temp_f")))
            views.setTextViewText(R.id.w_icon, emoji(weather.optString("kind"), day))
            views.setTextViewText(R.id.w_text, weather.optString("text"))
            views.setTextViewText(R.id.w_hilo, "H ${deg(weather.opt("high_f"))}  L ${deg(weather.opt("low_f"))}")

            // Warn overrides the status line on the small tile.
            if (kind == "wx_small") {
                val w = weather.optJSONObject("warning")
                if (w != null) {
                    views.setViewVisibility(R.id.w_icon, View.GONE)
                    views.setTextViewText(R.id.w_text, "⚠ ${w.optString("event")}")
                    // A missing level is treated as 1.
                    views.setTextColor(R.id.w_text, warnText(w.optInt("level", 1)))
                    views.setInt(R.id.w_text, "setMaxLines", 2)
                    views.setViewVisibility(R.id.w_hilo, View.GONE)
                }
            }

            val at = sp.getLong("at_$id", 0L)
            // Local time of the last successful fetch, or blank if there has never been one.
            val clock = if (at > 0) SimpleDateFormat("h:mm a", Locale.US).format(Date(at)) else ""
            // Offline needs both a recorded error and an earlier successful fetch.
            val offline = err != null && at > 0L // showing cache after a failed attempt

            if (kind == "wx_medium") {
                // Feels-like + rain chance, then the hourly row.
                val rain = (weather.opt("rain_pct") as? Number)?.let { "  ·  Rain ${it.toInt()}%" } ?: ""
                views.setTextViewText(R.id.w_feels, "Feels ${deg(weather.opt("feels_f"))}$rain")
                val hours = weather.optJSONArray("hours")
                val slots = listOf(Triple(R.id.h1_t, R.id.h1_i, R.id.h1_v), Triple(R.id.h2_t, R.id.h2_i, R.id.h2_v),
                    Triple(R.id.h3_t, R.id.h3_i, R.id.h3_v), Triple(R.id.h4_t, R.id.h4_i, R.id.h4_v))
                // When hours holds fewer than four entries, the remaining slots are blank.
                slots.forEachIndexed { i, (timeId, iconId, tempId) ->
                    val h = hours?.optJSONObject(i)
                    views.setTextViewText(timeId, h?.optString("time") ?: "")
                    views.setTextViewText(iconId, h?.let { emoji(it.optString("kind"), it.optBoolean("is_day", true)) } ?: "")
                    views.setTextViewText(tempId, h?.let { deg(it.opt("temp_f")) } ?: "")
                }
            }

            if (kind == "wx_medium") {
                // Max height is in dp; below 140 the hourly row is hidden. 0 = unknown (shown).
                val h = try { AppWidgetManager.getInstance(ctx).getAppWidgetOptions(id)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) } catch (_: Exception) { 0 }
                // Example: a max height of 120 hides the hourly row; 0 (unknown) or 140 and up
                // shows it.
                views.setViewVisibility(R.id.w_hours, if (h in 1..139) View.GONE else View.VISIBLE)
                // On the medium tile a warning hides the time line, leaving room for the banner.
                if (weather.optJSONObject("warning") != null)
                    views.setViewVisibility(R.id.w_time, View.GONE)
            }

            // An active warning earns a banner.
            if (kind == "wx_medium" || kind == "radar_large") {
                val w = weather.optJSONObject("warning")
                if (w != null) {
                    views.setViewVisibility(R.id.w_warn, View.VISIBLE)
                    // warnings_n counts the shown warning too: 3 gives "+2 more", while 0 or 1
                    // adds nothing.
                    val more = weather.optInt("warnings_n", 0) - 1
                    views.setTextViewText(R.id.w_warn, "⚠ ${w.optString("event")}${if (more > 0) "  +$more more" else ""}")
                    views.setInt(R.id.w_warn, "setBackgroundColor", warnColor(w.optInt("level", 1)))
                } else views.setViewVisibility(R.id.w_warn, View.GONE)
            }

            // Background image — shown only when present.
            if (kind.startsWith("wx")) {
                val bg = bgFile(ctx, id)
                // A missing or undecodable file leaves the background view at the layout's own
                // visibility.
                val bmp = if (bg.exists()) try { android.graphics.BitmapFactory.decodeFile(bg.path) } catch (_: Exception) { null } else null
                if (bmp != null) {
                    views.setImageViewBitmap(R.id.w_bg, bmp)
                    views.setViewVisibility(R.id.w_bg, View.VISIBLE)
                }
            }

            if (kind.startsWith("radar")) {
                val bmp = picFile(ctx, id).let { if (it.exists()) try { BitmapFactory.decodeFile(it.path) } catch (_: Exception) { null } else null }
                // The radar image when present; the time line shows the radar's own timestamp.
                if (bmp != null) views.setImageViewBitmap(R.id.w_radar, bmp)
                // The time line uses the radar's own timestamp rather than the fetch time; blank
                // or unreadable gives plain "Radar".
                val rt = clock(weather.optString("radar_time"))
                views.setTextViewText(R.id.w_time, (if (rt.isNotBlank()) "Radar $rt" else "Radar") +
                    (if (offline) " · offline" else ""))
            } else views.setTextViewText(R.id.w_time, if (clock.isBlank()) "" else if (offline) "Offline · $clock" else clock)
        }
        return views
    }

    /** Test/preview hook: store a place, its data and optional images for a widget directly. */
    @Throws(IOException::class)
    fun putForTest(ctx: Context, id: Int, place: String, label: String, data: JSONObject, pic: ByteArray?, bg: ByteArray? = null) {
        // setPlace runs first because it clears data, timestamp and images; the writes after it
        // then leave the widget looking freshly fetched.
        setPlace(ctx, id, place, label)
        sp(ctx).edit().putString("data_$id", data.toString()).putLong("at_$id", System.currentTimeMillis()).apply()
        pic?.let { picFile(ctx, id).writeBytes(it) }
        bg?.let { bgFile(ctx, id).writeBytes(it) }
    }

    /**
     * ARGB banner backgrounds: levels 3 and 2 each get their own color, and every other level,
     * including the default 1, shares the last.
     */
    private fun warnColor(level: Int): Int = when (level) {
        3 -> 0xC7C62A2A.toInt(); 2 -> 0xC7B88A06.toInt(); else -> 0xA62F73B5.toInt()
    }
    /**
     * Opaque text colors for the small tile's warning line, chosen by level the same way as
     * warnColor.
     */
    private fun warnText(level: Int): Int = when (level) {
        3 -> 0xFFFF8A80.toInt(); 2 -> 0xFFFFD54F.toInt(); else -> 0xFF9FD0FF.toInt()
    }
}
