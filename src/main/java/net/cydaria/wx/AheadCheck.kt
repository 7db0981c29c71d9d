/*
 * The ahead-of-me alert while driving. run asks the server whether warnings lie on the road ahead
 * of a position, heading and speed; when the reply finds one it is announced like a severe alert:
 * a banner on the severe channel, the Severe tone, then "Severe weather possible ahead" and where
 * spoken. A warning already announced is not repeated on later checks. preview
 * announces a sample on demand, whatever the driving switch says.
 */
package net.cydaria.wx

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Locale
import org.json.JSONObject

object AheadCheck {
    private const val NOTIF_ID = 4400
    private const val LEAD = "Severe weather possible ahead"

    /** The place of the last warning announced, so one warning is told once per drive past it. */
    @Volatile private var lastPlace: String? = null

    /** Blocking: runs on WatchService's io thread. */
    fun run(ctx: Context, lat: Double, lon: Double, heading: Float, mph: Double) {
        val prefs = Prefs(ctx)
        if (prefs.token == null) return
        val r = Api(prefs).aheadBlocking(lat, lon, heading, mph)
        if (!r.optBoolean("ahead")) return
        val place = r.optString("place")
        if (place.isNotBlank() && place == lastPlace) return
        lastPlace = place
        // e.g. "Severe near Home, 12 miles ahead"; the server's own line when it names no place.
        announce(ctx, if (place.isBlank()) r.optString("text").ifBlank { LEAD }
            else "${LEVEL_NAMES[r.optString("level")] ?: "Weather"} near $place, ${r.optInt("distance_mi")} miles ahead")
    }

    fun preview(ctx: Context) =
        announce(ctx, "Severe near Home, 12 miles ahead")

    private fun announce(ctx: Context, text: String) {
        AlertNotifier.createChannels(ctx)
        val n = NotificationCompat.Builder(ctx, AlertNotifier.CH_SEVERE)
            .setSmallIcon(R.drawable.ic_stat_wx)
            .setColor((LEVEL_ARGB["severe"] ?: 0xFF0878B9L).toInt())
            .setContentTitle(LEAD)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(AlertNotifier.openAppIntent(ctx))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()
        try { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, n) } catch (_: SecurityException) { }
        // The voice follows the tone, as for any alert.
        TonePlayer.play(ctx, "severe") { Speaker.speak(ctx, text, LEAD) }
    }
}

/** Warnings on the road ahead: {"ahead": true, "level", "place", "distance_mi", "text"} or {"ahead": false}. */
internal fun Api.aheadBlocking(lat: Double, lon: Double, heading: Float, mph: Double): JSONObject =
    JSONObject(execute(request(String.format(Locale.US,
        "/api/ahead?lat=%.4f&lon=%.4f&heading=%.0f&mph=%.0f", lat, lon, heading, mph)).get().build()))
