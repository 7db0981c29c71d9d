/*
 * Builds the detail dialog for one alert from the alert JSON and an optional detail JSON whose
 * "sites" and "status" arrays are matched to the alert by location id. The dialog works out a
 * display name and coordinates from those matches. It shows the level and send time, a level
 * phrase, the detail lines, the NWS statement and the source breakdown. For development alerts it
 * also lets the user report that nothing developed. AlertNwsStatement and AlertSources are called
 * from the dialog's scrolling body and can also be used on their own. The only state is the
 * remembered devNote string.
 */
package net.cydaria.wx

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AlertDetailDialog(a: JSONObject, detail: JSONObject?, onClose: () -> Unit) {
    val levelKey = a.optString("level")
    val locId = a.optString("location_id")
    // The first site whose "id" equals the alert's location_id wins; the status lookup on the next
    // line uses the same rule.
    val site = detail?.optJSONArray("sites").objects().firstOrNull { it.optString("id") == locId }
    val status = detail?.optJSONArray("status").objects().firstOrNull { it.optString("id") == locId }
    // Name order: the matched site's display_name, else its name; when no site matches, the
    // alert's site_name, else the raw location id.
    val name = site?.let {
        it.optString("display_name").ifBlank { it.optString("name") }
    } ?: a.optString("site_name").ifBlank { locId }
    // org.json's optDouble returns NaN for a missing or non-numeric value, so takeIf turns that
    // into null. The radar button appears only when both lat and lon survive.
    val lat = status?.optDouble("lat")?.takeIf { !it.isNaN() }
    val lon = status?.optDouble("lon")?.takeIf { !it.isNaN() }
    val isDevelopment = a.optString("kind") == "development"

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Blank = not sent yet; non-blank = the acknowledgement to show instead of the button.
    var devNote by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        dismissButton = {
            if (lat != null && lon != null) {
                // Closes the dialog first, then opens radar at the status coordinates under the
                // resolved name.
                TextButton(onClick = { onClose(); RadarNav.open(lat, lon, name) }) {
                    Text("Show radar ↗")
                }
            }
        },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LevelPill(levelKey)
                    Spacer(Modifier.width(8.dp))
                    Text(clock(AlertNotifier.sentAt(a), true), color = osdSlate, fontSize = 13.sp)
                }
                Text(name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Moving-hazard alerts (aircraft, ships, platforms) get no level phrase.
                val movingHazard = a.optString("kind") in
                    setOf("faa", "aircraft", "ship", "platform")
                // Levels missing from LEVEL_PHRASES get no phrase. A known level gets a trailing
                // period, e.g. phrase "Severe" prints "Severe.", unless the kind is a moving
                // hazard.
                LEVEL_PHRASES[levelKey]?.let {
                    if (!movingHazard) Text("$it.", fontWeight = FontWeight.SemiBold)
                }

                AlertNotifier.detailLines(a).forEach { line ->
                    val issued = line.startsWith("Issued ")
                    // Lines starting with "Issued " are muted to osdSlate so metadata reads apart
                    // from hazard text.
                    Text(line, color = if (issued) osdSlate else osdInk, fontSize = 14.sp)
                }

                // NWS's own take — plain-language summary plus a link to the full statement.
                AlertNwsStatement(a)

                // Source agreement / disagreement detail.
                AlertSources(a)

                if (isDevelopment) {
                    // devNote works as a small state machine: blank shows the button, "Sending…"
                    // replaces it at once so a second tap cannot fire, then the result text
                    // replaces that. It never returns to blank, so the button does not come back
                    // even after a failure.
                    if (devNote.isBlank()) {
                        GlassOutlinedButton(onClick = {
                            devNote = "Sending…"
                            scope.launch {
                                devNote = try {
                                    // A fresh Api over Prefs is built on each tap. The event
                                    // carries only the location id and the fixed type string.
                                    Api(Prefs(ctx)).postEvent(JSONObject().apply {
                                        put("location_id", locId)
                                        put("type", "Nothing developed")
                                    })
                                    "Thanks. Counted as a miss, so this alert learns."
                                } catch (e: Exception) {
                                    "Couldn't send: ${e.message ?: "error"}"
                                }
                            }
                        }) { Text("I'm watching this and nothing developed") }
                    } else {
                        Text(devNote, color = osdSlate, fontSize = 13.sp)
                    }
                }
            }
        },
    )
}

/**
 * Shows the alert's NWS summary and a link to the full statement on forecast.weather.gov.
 * Renders nothing when the alert has neither.
 */
@Composable
fun AlertNwsStatement(a: JSONObject) {
    // optString yields "" for a missing key and "null" for a JSON null, so both count as no
    // summary.
    val summary = a.optString("nws_summary").let { s ->
        if (s.isBlank() || s == "null") null else s
    }
    // Only open https links on forecast.weather.gov.
    val nwsUrl = a.optString("nws_url").takeIf { u ->
        try {
            val uri = Uri.parse(u)
            uri.scheme == "https" && uri.host == "forecast.weather.gov"
        } catch (_: Exception) {
            false
        }
    }
    // With neither a summary nor a link, nothing is emitted, not even an empty Column.
    if (summary == null && nwsUrl == null) return
    val ctx = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (summary != null) Text(summary, fontSize = 14.sp)
        if (nwsUrl != null) {
            // Zero content padding lines the link text up with the summary above it.
            TextButton(
                onClick = { openUrl(ctx, nwsUrl) },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("Read the full forecast from the National Weather Service ↗")
            }
        }
    }
}

@Composable
fun AlertSources(a: JSONObject, hideSays: Boolean = false) {
    // A missing "sources" array, or one holding no objects, renders nothing; non-object entries
    // are skipped by mapNotNull.
    val sources = a.optJSONArray("sources") ?: return
    val list = (0 until sources.length()).mapNotNull { sources.optJSONObject(it) }
    if (list.isEmpty()) return
    // A single source gets a compact line "Source: NAME — SAYS", with the says part dropped when
    // blank, plus an optional italic note. hideSays is not applied here.
    if (list.size == 1) {
        val s = list[0]
        Text(
            "Source: ${s.optString("name")}${s.optString("says").takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""}",
            color = osdSlate, fontSize = 13.sp,
        )
        val note = s.optString("note").takeIf { it.isNotBlank() && it != "null" }
        note?.let { Text(it, color = osdSlate, fontSize = 12.sp, fontStyle = FontStyle.Italic) }
        return
    }
    // The header reads the alert's own "agreement" field, while dissentN counts sources whose
    // "agrees" is false, with a missing flag counting as agreeing. Example: three sources, one
    // with agrees=false, agreement "some" gives "⚠ Sources disagree (1 of 3)".
    val agreed = a.optString("agreement") == "all"
    val dissentN = list.count { !it.optBoolean("agrees", true) }
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            if (agreed) "✓ All ${list.size} sources agree" else "⚠ Sources disagree ($dissentN of ${list.size})",
            color = Color(if (agreed) 0xFF7FE0A3 else 0xFFF2D36B),
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
        list.forEach { s ->
            Row(verticalAlignment = Alignment.Top) {
                val agrees = s.optBoolean("agrees", true)
                Text(
                    if (agrees) "✓ " else "✗ ",
                    color = Color(if (agrees) 0xFF3FBF6F else 0xFFE5484D),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                val says = if (hideSays || s.optString("says").isBlank()) "" else " — ${s.optString("says")}"
                // weight(1f) lets the name take the leftover width, pushing the accuracy figure to
                // the row's end.
                Text("${s.optString("name")}$says", fontSize = 13.sp, modifier = Modifier.weight(1f))
                // right_pct defaults to 0 when missing. "(est.)" is added unless "learned" is
                // true, so 82 with learned false shows "82% right (est.)".
                Text(
                    "${s.optInt("right_pct")}% right${if (s.optBoolean("learned")) "" else " (est.)"}",
                    color = osdSlate, fontSize = 12.sp,
                )
            }
        }
    }
}
