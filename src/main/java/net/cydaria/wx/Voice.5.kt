/*
 * Shows one alert type's notify settings by fetching the server's alert-types list, finding the
 * entry whose id matches, and copying its on flag and scope into local Compose state. Checkbox and
 * scope changes are sent through Api(prefs).setAlertToggle in the composable's own coroutine
 * scope. Any failure appears in one shared error line at the bottom. Turning the type off can go
 * through a confirmation step before anything is saved.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// A compact alert-type row: a "Notify" checkbox plus, when `showNear`, a scope choice
// (near me / U.S. / worldwide). Its state for this row's id comes from the server's
// alert-types list; a type the server doesn't offer renders nothing at all. "Near me"
// means within 100 miles of the user's places or phones, whether or not the layer is
// on the map.
@Composable
fun AlertTypeRow(
    prefs: Prefs,
    id: String,
    title: String,
    about: String,
    showNear: Boolean,
    confirmWhenOff: Boolean = false,
) {
    // offered gates everything below: it starts false, so nothing is drawn until the fetch finds a
    // matching id, and the only assignment to it sets it true.
    var offered by remember { mutableStateOf(false) }
    var on by remember { mutableStateOf(false) }
    // "near" is both the starting scope and the fallback when the server entry has no scope field.
    var where by remember { mutableStateOf("near") }
    var error by remember { mutableStateOf("") }
    var confirmOff by remember { mutableStateOf(false) }
    // Re-read alert-types whenever the settings sync version changes.
    val scope = rememberCoroutineScope()
    // Reading intValue here subscribes this composable to the sync counter, so a bump recomposes
    // it and restarts the effect below under the new key.
    val version = SettingsSync.version.intValue

    LaunchedEffect(version) {
        try {
            val types = Api(prefs).alertTypes().optJSONArray("types")
            // A missing "types" array gives zero iterations, so the types!! below is reached only
            // when the array is non-null.
            for (i in 0 until (types?.length() ?: 0)) {
                val t = types!!.getJSONObject(i)
                // The loop never breaks, so if the id appears twice the last matching entry sets
                // the state.
                if (t.optString("id") == id) {
                    offered = true
                    on = t.optBoolean("on", false)
                    where = t.optString("scope", "near")
                }
            }
        } catch (_: Exception) {
            // alert-types unreachable: the row stays hidden
        }
    }
    if (!offered) return

    // save sets the checkbox before the request returns; only a thrown exception flips on back,
    // while a non-OK reply keeps the new value and just shows the server's error.
    fun save(value: Boolean) {
        on = value
        error = ""
        scope.launch {
            try {
                val res = Api(prefs).setAlertToggle(id, value)
                if (!Api.isOk(res)) error = Api.errorOf(res) ?: "Could not update"
            } catch (_: Exception) {
                error = "Offline: change not saved"
                on = !value                 // revert on failure
            }
        }
    }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text("Notify", color = osdSlate, fontSize = 12.sp)
            Checkbox(checked = on, onCheckedChange = { turningOn ->
                // Turning off asks for confirmation first when confirmWhenOff is set.
                if (!turningOn && confirmWhenOff) {
                    // Only the prompt flag changes here, so the box stays checked until "Turn off"
                    // calls save(false).
                    confirmOff = true
                } else {
                    save(turningOn)
                }
            })
        }
        // Confirmation shown before the alert type is turned off.
        if (confirmOff) {
            Text(
                "Turn off weather alerts? You won't be told about storms headed your way.",
                color = severeRed,
                fontSize = 13.sp,
            )
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { confirmOff = false; save(false) }) { Text("Turn off") }
                // Cancel just hides the prompt; no request is sent and on is untouched.
                TextButton(onClick = { confirmOff = false }) { Text("Cancel") }
            }
        }
        // Scope choices show only while notifications are on; turning off keeps where at its last
        // value.
        if (showNear && on) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                listOf("near" to "Near me", "us" to "U.S.", "world" to "Worldwide").forEach { (key, label) ->
                    RadioButton(selected = where == key, onClick = {
                        where = key
                        scope.launch {
                            // A scope pick always sends on=true with the new key, and a failure
                            // leaves the radio on the new key.
                            try { val res = Api(prefs).setAlertToggle(id, true, key); if (!Api.isOk(res)) error = Api.errorOf(res) ?: "Could not update" }
                            catch (_: Exception) { error = "Offline: change not saved" }
                        }
                    })
                    Text(label, modifier = Modifier.padding(end = 6.dp), fontSize = 13.sp)
                }
            }
        }
        // The 100-mile note is added only for rows that offer the near-me scope.
        Text(
            about + if (showNear) " \"Near me\" is within 100 miles of your places or phones; works whether or not the layer is on the map." else "",
            color = osdSlate, fontSize = 12.sp,
        )
        // Only save clears error, so a failed scope change stays shown until the next checkbox
        // save.
        if (error.isNotBlank()) Text(error, color = severeRed, fontSize = 12.sp)
    }
}
