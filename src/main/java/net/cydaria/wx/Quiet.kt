/*
 * Decides whether quiet hours or a snooze are in effect, from the JSON settings that PushService
 * caches in Prefs. read turns the cached string into an object and falls back to an empty one, so
 * every later opt call gets its default. activeNow checks the snooze first, then the enabled
 * weekly window by weekday and minute of day. silences then applies the per-level exceptions.
 */
package net.cydaria.wx

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

/** The user's quiet-hours and snooze settings, cached as JSON in [Prefs]. */
object Quiet {
    /**
     * Indexed by Calendar DAY_OF_WEEK minus 1; the names must match the entries of the "days"
     * array.
     */
    private val DAYS = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")

    fun read(p: Prefs): JSONObject =
        try { JSONObject(p.quietJson) } catch (_: Exception) { JSONObject() }

    /** Expiry instant of an active snooze, else 0. */
    fun snoozedUntil(q: JSONObject): Long =
        q.optString("snooze_until").takeIf { it.isNotBlank() && it != "null" }
            ?.let { parseIso(it) } ?: 0L

    /**
     * Example: "7:30" gives 450; a malformed or one-part value such as "7" throws and returns def.
     */
    private fun mins(hm: String, def: Int): Int = try {
        val (h, m) = hm.split(":").map { it.toInt() }; h * 60 + m
    } catch (_: Exception) { def }

    /** Is now inside a quiet window or a snooze? Handles overnight
     *  wrap: a window starting 22:00 ending 06:00 is active 22:00–24:00 of its day-of-week
     *  AND 00:00–06:00 of the following day (gated by the day the window started). */
    fun activeNow(q: JSONObject, now: Long = System.currentTimeMillis()): Boolean {
        // A snooze applies even when quiet hours are disabled.
        if (snoozedUntil(q) > now) return true
        if (!q.optBoolean("enabled")) return false
        // Times are judged in the America/Chicago zone, not the device's zone.
        val c = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago")).apply {
            timeInMillis = now
        }
        val minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        val dow = c.get(Calendar.DAY_OF_WEEK) // 1=Sun..7=Sat
        val today = DAYS[dow - 1]
        // (dow + 5) % 7 is the previous day's index: Sunday (1) gives 6, "sat", and Monday (2)
        // gives 0, "sun".
        val yesterday = DAYS[(dow + 5) % 7]
        val daysArr = q.optJSONArray("days")
        // With no array every day applies; an empty array matches no day, so the window never
        // applies.
        val days = if (daysArr == null) DAYS.toSet()
                   else (0 until daysArr.length()).map { daysArr.optString(it) }.toSet()
        val start = mins(q.optString("start", "22:00"), 22 * 60)
        val end = mins(q.optString("end", "06:00"), 6 * 60)
        // Example: 22:00–06:00 gives start 1320 and end 360, and Tuesday 03:00 is minute 180 <
        // 360, so it is quiet only if "mon" is listed. When start equals end, the range is empty
        // and the window is never active.
        return if (start <= end) {
            today in days && minute in start until end                 // same-day window
        } else {
            (today in days && minute >= start) || (yesterday in days && minute < end)
        }
    }

    /** Should an alert at this severity be silenced by the user's quiet settings?
     *  Extreme breaks through by default. */
    fun silences(p: Prefs, level: String): Boolean {
        val q = read(p)
        if (!activeNow(q)) return false
        // Extreme alerts break through unless allow_extreme is set false; severe alerts break
        // through only when allow_severe is set true.
        if (level == "extreme" && q.optBoolean("allow_extreme", true)) return false
        if (level == "severe" && q.optBoolean("allow_severe", false)) return false
        return true
    }
}
