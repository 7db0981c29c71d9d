/*
 * Polls the severe-weather endpoint in a loop and draws a one-row clickable summary card from its
 * JSON counts. The result is kept in composition state, so each successful fetch recomposes the
 * row, while a failed fetch leaves the previous result on screen. The row pairs a colored accent
 * bar, a two-line text column and a trailing link label, all colored by whether any warnings,
 * watches or reports exist.
 */
package net.cydaria.wx

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Severe-weather red, light/dark aware. */
val severeRed: Color @Composable get() = Color(if (LocalPalette.current.dark) 0xFFEF5350 else 0xFFC62828)

/**
 * "Severe weather now" line: summarizes active U.S. warnings/watches and recent report areas, refreshed
 * every two minutes. Renders nothing until the first fetch succeeds; when there is nothing to report it
 * says so in text. Tapping opens the Severe U.S. list ([RadarNav]).
 */
@Composable
fun SevereNowLine(prefs: Prefs) {
    // Null until the first fetch succeeds; kept across recompositions but lost when the line
    // leaves the composition.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, so the polling loop starts once when the line enters composition and is
    // cancelled when it leaves, which is what ends the otherwise endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                data = Api(prefs).severeUs()
            } catch (e: Exception) {
                // keep the last result; retry after the delay
            }
            // Waits two minutes (120,000 ms) after every attempt, success or failure, so fetches
            // never repeat faster than that.
            delay(2 * 60_000L)
        }
    }
    val d = data ?: return
    // A missing counts object falls back to an empty one, so every optInt below then reads 0.
    val counts = d.optJSONObject("counts") ?: JSONObject()
    val warnings = counts.optInt("warnings")
    val tornado = counts.optInt("tornado_warnings")
    val watches = counts.optInt("watches")
    val reports = counts.optInt("reports")
    // Defaults to 2 hours when the field is absent.
    val hours = d.optInt("report_hours", 2)
    // Tornado warnings are left out of this sum, so only warnings, watches and reports decide the
    // quiet text and the gray outline.
    val nothing = warnings + watches + reports == 0
    val border = if (nothing) osdOutline else severeRed.copy(alpha = 0.45f)

    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min).panel(border)   // height(Min)+fillMaxHeight:
            .clickable(                                 // accent bar spans exactly the content
                role = Role.Button,
                onClickLabel = "Open the Severe U.S. list",
                onClick = { RadarNav.openSevere() },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(if (nothing) osdOutline else severeRed),
        )
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("Severe weather now", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                if (nothing) {
                    "No severe weather in the U.S. right now."
                } else {
                    buildString {
                        append("$warnings warning${plural(warnings)}")
                        // The tornado count is always shown, even when zero. Example: warnings 3,
                        // tornado 1, watches 1, reports 0, hours 2 gives "3 warnings (1 tornado) ·
                        // 1 watch · 0 report areas in the last 2 h".
                        append(" ($tornado tornado) · ")
                        append("$watches watch${if (watches == 1) "" else "es"} · ")
                        append("$reports report area${plural(reports)} in the last $hours h")
                    }
                },
                fontSize = 13.sp,
                color = osdLight,
            )
        }
        Text(
            "Severe U.S. ›",
            Modifier.padding(end = 12.dp),
            fontSize = 13.sp,
            color = severeRed,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Gives the English plural suffix: empty for exactly one, "s" for any other count, including zero.
 */
private fun plural(n: Int) = if (n == 1) "" else "s"
