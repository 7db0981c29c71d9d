/*
 * Shows one settings row with a Notify and a Speak checkbox for thunderstorm-development alerts,
 * backed by local Prefs and the server through Api. On first composition it fetches the alert
 * types once and copies the server's "on" flag into both state and prefs. Toggling Notify saves to
 * the server in a coroutine and touches prefs only after that call returns, while Speak is stored
 * in prefs alone.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Settings row for "possible thunderstorm development" alerts, with a Notify and a
 * Speak checkbox. Speak is only enabled while Notify is on.
 */
@Composable
fun DevelopmentAlertRow(prefs: Prefs) {
    // Not keyed to SettingsSync.version, so after the first read only the server load or a Notify
    // click changes it.
    var on by remember { mutableStateOf(prefs.devAlerts) }
    // Keyed to SettingsSync.version so the value is re-read from prefs after each sync.
    val tick = SettingsSync.version.intValue
    var speak by remember(tick) { mutableStateOf(prefs.devSpeak) }
    // Empty means no error line is drawn; a successful save resets it.
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // Best-effort load of the server setting ("on" defaults to true);
        // on failure the checkboxes keep the Prefs values.
        try {
            val types = Api(prefs).alertTypes().optJSONArray("types")
            // A null array gives an empty range, so the `!!` below runs only when types exists; if
            // several entries match, the last one wins.
            for (i in 0 until (types?.length() ?: 0)) {
                val t = types!!.getJSONObject(i)
                if (t.optString("id") == "development") {
                    on = t.optBoolean("on", true)
                    prefs.devAlerts = on
                }
            }
        } catch (_: Exception) {}
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Possible thunderstorm development", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text("Notify", fontSize = 12.sp, color = osdSlate)
            Checkbox(
                checked = on,
                onCheckedChange = { c ->
                    on = c
                    scope.launch {
                        try {
                            // Turning on sends JSONObject.NULL, not true; turning off sends false.
                            Api(prefs).setAlertSetting("development", "on", if (c) JSONObject.NULL else false)
                            prefs.devAlerts = c
                            error = ""
                            // Switching off also clears Speak, and the Speak box is disabled
                            // through `enabled = on`.
                            if (!c) {
                                prefs.devSpeak = false
                                // Failures here are ignored, so the error line stays clear.
                                try { Api(prefs).setAlertSetting("development", "speakable", false) } catch (_: Exception) {}
                            }
                        } catch (e: Exception) {
                            error = e.message ?: "could not save"
                        }
                    }
                }
            )
            Text("Speak", fontSize = 12.sp, color = osdSlate)
            // Changes only local prefs; no server call is made.
            Checkbox(
                checked = speak,
                enabled = on,
                onCheckedChange = { c ->
                    speak = c
                    prefs.devSpeak = c
                }
            )
        }
        Text("Lowest tier, like Watching: a new storm forming within about 10 miles on a day storms are possible, e.g. \"new storm forming 3 miles southeast. Could affect you in 10–20 minutes.\" Quiet hours apply.", fontSize = 12.sp, color = osdSlate)
        if (error.isNotBlank()) Text(error, fontSize = 12.sp, color = severeRed)
    }
}
