/*
 * Builds voice-settings controls: toggle handlers that update on-screen checkbox state and prefs,
 * and an FAA alert row that asks the server once which alert types exist and shows itself only
 * when "faa" is among them. Each handler sets the checkbox state first, so the UI responds before
 * any coroutine runs. Server work runs in a launched coroutine that is handed the error state.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onDevAlertsToggled(prefs: Prefs, scope: CoroutineScope, checked: MutableState<Boolean>, error: MutableState<String>, value: Boolean) {
    setDevAlertsChecked(checked, value)
    // The pref is written synchronously before the sync coroutine is launched.
    prefs.devAlerts = value
    scope.launch { syncDevAlerts(prefs, value, error) }
}

/**
 * Local only: this toggle updates checkbox state and prefs, with no server call.
 */
private fun onDevSpeakToggled(prefs: Prefs, checked: MutableState<Boolean>, value: Boolean) {
    setDevSpeakChecked(checked, value)
    prefs.devSpeak = value
}

/**
 * FAA ground stops and ATC issues alert row.
 * Hidden unless the server offers "faa".
 */
@Composable
fun FaaAlertRow(prefs: Prefs) {
    val offered = remember { mutableStateOf(false) }
    val on = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The Unit key runs this once while the row stays in composition. A failed fetch returns
    // early, so the row stays hidden.
    LaunchedEffect(Unit) {
        val res = try { Api(prefs).alertTypes() } catch (_: Exception) { return@LaunchedEffect }
        try {
            val types = res.optJSONArray("types")
            // A missing "types" array gives zero iterations. If "faa" appears twice, the last
            // entry's on flag wins.
            for (i in 0 until (types?.length() ?: 0)) {
                val t = types!!.getJSONObject(i)
                if (t.optString("id") == "faa") {
                    offered.setFaaOffered(true)
                    // A missing "on" field counts as off.
                    on.setFaaOn(t.optBoolean("on", false))
                }
            }
        } catch (_: Exception) {}
    }
    // Returns before emitting any UI, so nothing shows until the fetch confirms the offer.
    if (!offered.isFaaOffered()) return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("FAA ground stops and ATC issues", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text("Notify", color = osdSlate, fontSize = 12.sp)
            Checkbox(
                checked = on.isFaaOn(),
                onCheckedChange = { v -> onFaaToggled(scope, on, prefs, error, v) },
            )
        }
        Text("Nationwide ground stops and ATC center problems, plus ground stops, delay programs, closures and delays at airports within 50 miles of your places. Not spoken. Map: Layers › FAA airport status.", color = osdSlate, fontSize = 12.sp)
        if (error.faaErrorText().isNotBlank()) Text(error.faaErrorText(), color = severeRed, fontSize = 12.sp)
    }
}

private fun MutableState<Boolean>.isFaaOffered() = value
private fun MutableState<Boolean>.setFaaOffered(v: Boolean) { value = v }
private fun MutableState<Boolean>.isFaaOn() = value
private fun MutableState<Boolean>.setFaaOn(v: Boolean) { value = v }
private fun MutableState<String>.faaErrorText() = value

/**
 * Unlike the dev-alerts toggle, this writes no prefs field; it only flips the checkbox and
 * launches the request.
 */
private fun onFaaToggled(scope: CoroutineScope, on: MutableState<Boolean>, prefs: Prefs, error: MutableState<String>, v: Boolean) {
    on.setFaaOn(v)
    scope.launch { sendFaaToggle(prefs, v, error) }
}
