/*
 * Configures a newly placed home-screen widget by letting the user choose which place it shows,
 * then saves and draws it. onCreate reads the widget id, presets a cancelled result and composes
 * Picker. Picker loads the session and saved places from Prefs in a LaunchedEffect and lists them
 * as tappable cards built by Row. A tap calls done, which stores the place, renders and refreshes
 * the widget, and returns RESULT_OK.
 */
package net.cydaria.wx

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank

/** Shown one time when adding a widget: pick the place it watches. */
class WidgetConfigActivity : ComponentActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads it from the launching intent, and done uses
     * it for every call.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Setting RESULT_CANCELED first means the back button, Cancel and the early finish below
        // all report the widget as not configured; only done replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        // With no valid id there is nothing to configure, so the activity ends with the cancelled
        // result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        val prefs = Prefs(this)
        // Copies the stored theme into ThemeChoice.mode before any UI is composed.
        ThemeChoice.mode.value = prefs.theme
        // Falls back to "wx_small" when kindOf returns null, so Picker always receives a kind.
        val kind = Widgets.kindOf(this, widgetId) ?: "wx_small"
        // On the palette's background, as MainActivity's content is: the window's own is light.
        setContent { OsdTheme { Surface(Modifier.fillMaxSize(), color = osdNavy) { Picker(kind) { place, label -> done(kind, place, label) } } } }
    }

    /**
     * Runs in a fixed order: store the place, render this widget, schedule updates, refresh only
     * this widgetId, then set RESULT_OK and finish.
     */
    fun done(kind: String, place: String, label: String) {
        Widgets.setPlace(this, widgetId, place, label)
        Widgets.render(this, widgetId, kind)
        Widgets.schedule(this)
        Widgets.refreshNow(this, force = true, only = widgetId)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }

    @Composable
    fun Picker(kind: String, onPick: (String, String) -> Unit) {
        val prefs = remember { Prefs(this) }
        var saved by remember { mutableStateOf<List<Pair<String, String>>?>(null) }
        var notice by remember { mutableStateOf("") }
        // Keyed on Unit, so this runs once when Picker enters composition. A missing session or
        // token sets a message and leaves saved null.
        LaunchedEffect(Unit) {
            val s = prefs.session(); val t = prefs.token
            if (s == null || t == null) {
                notice = "Open the app and sign in here before adding a widget."
                return@LaunchedEffect
            }
            val places = prefs.savedPlaces
            if (places != null) {
                // Keeps only strings of exactly five digits. For example, "02139" becomes the pair
                // ("02139", "ZIP 02139"), while "2139" and "02139-1234" are dropped.
                saved = places.filter { Regex("""^\d{5}$""").matches(it) }
                    .map { it to "ZIP $it" }
            } else {
                // The message is set here, and the empty list ends the spinner.
                notice = "Couldn't load your places. Open the app, then try again."
                saved = emptyList()
            }
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Any kind other than the three listed is titled "Radar (large)".
            val what = when (kind) {
                "wx_small" -> "Weather (small)"
                "wx_medium" -> "Weather (wide)"
                "radar_small" -> "Radar (small)"
                else -> "Radar (large)"
            }
            Text("$what widget", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = osdInk)
            Text("Which place should it show?", color = osdSlate)
            Spacer(Modifier.height(4.dp))
            // The location row and the saved list appear only while a token is stored.
            if (prefs.token != null) {
                PlaceCard("📍  My location",
                    if (prefs.zipMode) "Your ZIP code (you use a ZIP instead of your location)"
                    else "Where this phone is. No GPS is turned on for the widget.") {
                    onPick("here", "My location")
                }
                val items = saved
                // A null saved means the places have not been loaded, so a spinner is shown in
                // place of the list.
                if (items == null) {
                    CircularProgressIndicator(Modifier.padding(8.dp))
                } else {
                    items.forEach { (code, label) ->
                        PlaceCard("🏠  $label", "A saved place from My Weather") { onPick(code, label) }
                    }
                    // The hint appears only for an empty list when no message is pending, so the
                    // two texts never show together.
                    if (items.isEmpty() && notice.isBlank()) {
                        Text("Add ZIP codes in My Weather (the places bar) to pick them here.",
                            color = osdSlate, fontSize = 13.sp)
                    }
                }
            }
            if (notice.isNotBlank()) Text(notice, color = osdSlate)
            Spacer(Modifier.height(6.dp))
            Text(
                "Updates about every 30 minutes, every 15 while rain or a warning is near, and never" +
                    " while the screen is off or Battery Saver is on. Tap the widget to open the app there.",
                color = osdSlate, fontSize = 12.sp,
            )
            // Finishing here keeps the RESULT_CANCELED set in onCreate.
            TextButton({ finish() }) { Text("Cancel") }
        }
    }

    @Composable
    private fun PlaceCard(title: String, sub: String, onClick: () -> Unit) {
        // The clickable modifier makes the whole card the tap target, not just its text.
        Card(
            Modifier
                .fillMaxWidth()
                .clickable { onClick() },
        ) {
            Column(Modifier.padding(14.dp)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = osdInk)
                Text(sub, fontSize = 13.sp, color = osdSlate)
            }
        }
    }
}
