/*
 * The reports already made, as the summary holds them under "reports", newest first: the type's
 * label (reportLabel), when and where, the measurements that were given and the notes.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Sorts the summary's reports by the time that isoMillis parses from each "start", and indexes the
 * summary's sites by id once, so that each report's location_id can find a site name. It then
 * draws each report as one column in a lazy list.
 */
@Composable
fun ReportedTab(prefs: Prefs, summary: JSONObject?) {
    // The sort uses the parsed milliseconds, not the raw strings, so the order follows time even
    // when the strings are formatted differently.
    val reports = summary?.optJSONArray("reports").objects().sortedByDescending { isoMillis(it.optString("start")) }
    // associateBy keeps the last site when two sites share an id.
    val sites = summary?.optJSONArray("sites").objects().associateBy { it.optString("id") }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The empty message is a separate list item, so the list still shows something when there
        // are no reports.
        if (reports.isEmpty()) item { Text("No reports yet.", color = osdSlate) }
        items(reports) { r ->
            Column {
                Text(reportLabel(r.optString("type")), fontWeight = FontWeight.SemiBold)
                // A site report names the site; a report from the device's position says so.
                val place = sites[r.optString("location_id")]?.let { it.optString("display_name").ifBlank { it.optString("name") } }
                    ?: r.optString("location_id").ifBlank { "Where I was" }
                Text("${clock(isoMillis(r.optString("start")), true)} · $place", color = osdSlate, fontSize = 13.sp)
                // optDouble gives NaN for a missing or non-numeric field, and takeIf turns that
                // into null for listOfNotNull to drop. For example, with only wind_mph 23.7 the
                // line reads "wind 23 mph", because toInt truncates.
                val sizes = listOfNotNull(
                    r.optDouble("hail_in").takeIf { !it.isNaN() }?.let { "hail $it in" },
                    r.optDouble("wind_mph").takeIf { !it.isNaN() }?.let { "wind ${it.toInt()} mph" },
                    r.optDouble("rain_in").takeIf { !it.isNaN() }?.let { "rain $it in" },
                )
                if (sizes.isNotEmpty()) Text(sizes.joinToString(", "), fontSize = 13.sp)
                // The check skips the literal text "null", which optString returns for a JSON
                // null, as well as blank notes.
                r.optString("notes").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, fontSize = 13.sp) }
            }
        }
    }
}
