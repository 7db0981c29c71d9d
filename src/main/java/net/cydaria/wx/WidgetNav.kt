/*
 * Turns a widget's launch intent into shared Compose state or a RadarNav call: radar requests open
 * the map, and others publish a place and bump a counter. Intents with another action, no "what"
 * extra, or a bad place are ignored and left unchanged.
 */
package net.cydaria.wx

import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlin.text.Regex

/** Hand-off from the home-screen widgets: parses a widget's open intent into
 *  a place request or a radar map open. */
object WidgetNav {
    const val ACTION = "net.cydaria.wx.WIDGET_OPEN"
    val mwPlace: MutableState<String?> = mutableStateOf<String?>(null) // "here" or a five-digit ZIP
    /**
     * Incremented on every accepted non-radar request, so a repeated tap for the same place still
     * changes observable state.
     */
    val mwRequests: MutableIntState = mutableIntStateOf(0)
    /** The request count the main screen has opened My Weather for. */
    val mwSeen: MutableIntState = mutableIntStateOf(0)

    fun fromIntent(intent: Intent?) {
        if (intent?.action != ACTION) return
        val what = intent.getStringExtra("what") ?: return
        val p = intent.getStringExtra("place") ?: "here"
        // Checked for radar requests too: "02134" passes, while "2134" and "02134-1" fail; a
        // missing place defaults to "here".
        if (p != "here" && !p.matches(Regex("^\\d{5}$"))) return // untrusted
        // Consumed — a recreate replaying this intent must not re-push a
        // pane this tap already dismissed.
        intent.action = null
        if (what == "radar") {
            // Center the map only on a complete, in-range coordinate pair;
            // otherwise open it uncentered.
            val lat = intent.getDoubleExtra("lat", Double.NaN)
            val lon = intent.getDoubleExtra("lon", Double.NaN)
            if (
                lat.isNaN() || lon.isNaN() ||
                lat !in -90.0..90.0 || lon !in -180.0..180.0
            ) RadarNav.showMap()
            else RadarNav.open(lat, lon, intent.getStringExtra("name").orEmpty().take(60))
            return
        }
        mwPlace.value = p
        mwRequests.intValue += 1
    }
}
