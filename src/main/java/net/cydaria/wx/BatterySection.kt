/*
 * Builds the battery and driving settings section as a Compose layout that reads Prefs into local
 * state and writes each user choice back to Prefs, Push or WatchService. A tick counter is bumped
 * by LiveUpdates events and by a newer server test timestamp, and forces the status lines that
 * read it to redraw. Adaptive and driving-alert switches are reseeded from Prefs whenever
 * SettingsSync.version changes. Two permission launchers, for activity recognition and vehicle
 * Bluetooth, update local flags and start or restart services on grant, or open app settings on
 * denial. SwitchRow is a stateless helper that draws a title, a description and a switch.
 */
package net.cydaria.wx

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Battery & driving settings screen.

@Composable
fun BatteryDrivingSection(prefs: Prefs) {
    val context = LocalContext.current
    // Only changes to this counter matter, never its value; composables that read it redraw each
    // time it is incremented.
    val tick = remember { mutableIntStateOf(0) }
    // Runs once when the section enters composition and collects for as long as it stays there;
    // leaving the screen cancels the collection.
    LaunchedEffect(Unit) { LiveUpdates.changed.collect(BatteryDrivingTickCollector(tick)) }
    val version = SettingsSync.version.intValue
    // Keyed on version, so a settings sync recreates this state from prefs and drops the unsynced
    // local value; reading version.intValue above subscribes to those changes.
    val adaptive = remember(version) { mutableStateOf(prefs.adaptive) }
    val driveAlerts = remember(version) { mutableStateOf(prefs.driveAlerts) }
    // Not keyed, so btOk and actOk change only through the launcher callbacks below; a grant made
    // elsewhere shows the next time the section enters composition.
    val btOk = remember { mutableStateOf(Vehicle.bluetoothAllowed(context)) }
    val actOk = remember { mutableStateOf(Motion.permitted(context)) }
    val deliveryMode = remember { mutableStateOf(prefs.deliveryMode) }

    // Pull the server's last test timestamp on screen open and tick the UI when it
    // is newer than Prefs.pushTestOkAt.
    val serverTest = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // The fetch runs on the IO dispatcher; a null result skips everything that follows.
        serverTest.value = withContext(Dispatchers.IO) { pushTestOkAt(prefs) }
        serverTest.value?.let { ts ->
            val ms = isoMillis(ts)
            // Only ever moves the stored time forward: with pushTestOkAt 1000 and a server time of
            // 2000, it stores 2000 and bumps tick; a server time of 500 is ignored.
            if (ms > prefs.pushTestOkAt) {
                prefs.pushTestOkAt = ms
                tick.intValue++
            }
        }
    }

    // The callback receives true when granted; a denial sends the user to app settings, because
    // Android may stop showing the dialog after repeated denials.
    val motionPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        actOk.value = it
        if (it) { Motion.start(context); WatchService.drivingChanged() } else PhoneHealth.openAppSettings(context)
    }
    val btPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        btOk.value = it
        // Stops and then starts WatchService, so the service restarts after the Bluetooth grant.
        if (it) { WatchService.stop(context); WatchService.start(context) } else PhoneHealth.openAppSettings(context)
    }

    Text("Alert delivery", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // Reading tick.intValue makes this line recompose whenever LiveUpdates fires.
    if (tick.intValue >= 0) Text(Push.deliveryLine(context), color = osdLight, fontSize = 14.sp)

    // Both the row highlight from picked and the radio button read deliveryMode, so they always
    // agree.
    Row(Modifier.fillMaxWidth().picked(deliveryMode.value == "push"), verticalAlignment = Alignment.CenterVertically) {
        // Both radio buttons run the same steps: local state, then Prefs, then Push.register with
        // true, then WatchService.modeChanged. Only the mode string differs, and clicking the
        // selected button runs the steps again.
        RadioButton(selected = deliveryMode.value == "push", onClick = {
            deliveryMode.value = "push"
            prefs.deliveryMode = "push"
            Push.register(context, true)
            WatchService.modeChanged(context)
        })
        Column(Modifier.weight(1f)) {
            Text("Google Push (battery saver)", fontWeight = FontWeight.SemiBold)
            Text(
                "Recommended. Alerts arrive by Google Push even while the phone sleeps; the app connects live only while it's on screen, and runs in the background only while you're driving or severe weather is near. No status-bar icon the rest of the time.",
                color = osdSlate, fontSize = 13.sp,
            )
        }
    }
    Row(Modifier.fillMaxWidth().picked(deliveryMode.value == "live"), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = deliveryMode.value == "live", onClick = {
            deliveryMode.value = "live"
            prefs.deliveryMode = "live"
            Push.register(context, true)
            WatchService.modeChanged(context)
        })
        Column(Modifier.weight(1f)) {
            Text("Always-on live connection", fontWeight = FontWeight.SemiBold)
            Text("Keeps a connection to the server open all the time (status-bar icon). Uses more battery.", color = osdSlate, fontSize = 13.sp)
        }
    }

    // Checked again on each recomposition; the hint and button show only in push mode while
    // battery use is still restricted.
    if (deliveryMode.value == "push" && !PhoneHealth.batteryUnrestricted(context)) {
        Text(
            "For alerts to arrive right away while the phone is asleep, let the app run without battery restrictions.",
            color = osdSlate, fontSize = 13.sp,
        )
        GlassOutlinedButton(onClick = { PhoneHealth.openBatterySettings(context) }) {
            Text("Allow unrestricted battery use")
        }
    }

    // Always true; it exists so that the pace text and power state are read again on every tick.
    if (tick.intValue >= 0) {
        val paceText = WatchService.paceText
        if (paceText.isNotBlank()) Text("Right now: $paceText", color = osdLight, fontSize = 14.sp)
        val state = PowerState.read(context)
        if (state.lowPower) {
            // Battery Saver takes precedence; the percentage is shown only when lowPower holds
            // without saver.
            val why = if (state.saver) "Battery Saver is on" else "Battery is at ${state.percent}%"
            Text("$why: live card updates are paused to save battery. Weather alerts still arrive right away.",
                color = osdSlate, fontSize = 13.sp)
        }
    }

    SwitchRow("Adapt to the weather", adaptive.value,
        "Checks your location every 5 minutes when severe weather is near you, every 15 minutes normally, and only every 2 hours when no severe weather is forecast (NWS watches, SPC outlook) and none showed on the last radar scan.") {
        // Besides saving the value, this tells WatchService that conditions changed; the driving
        // switch below saves to Prefs only.
        adaptive.value = it; prefs.adaptive = it; WatchService.conditionsChanged()
    }
    SwitchRow("Severe weather ahead while driving", driveAlerts.value,
        "While you're driving, checks the road ahead for warnings and plays your Severe tone, then says \"Severe weather possible ahead\". Checks every 5 minutes on a charger, every 15 minutes on battery.") {
        driveAlerts.value = it; prefs.driveAlerts = it
    }
    // Fires the ahead-of-me alert on demand, whatever the switch above is set to.
    GlassOutlinedButton(onClick = { AheadCheck.preview(context) }) { Text("Preview the ahead-of-me alert now") }

    Text("How driving is detected", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Text(
        "Google activity recognition (the phone's motion sensors tell driving from walking or sitting still), Android Auto / car mode, and your vehicle's Bluetooth. Driving ends when Google says you're walking or out of the vehicle, when the car's Bluetooth disconnects, or after 10 minutes parked. Without Google detection the app falls back to steady movement over 15 mph.",
        color = osdSlate, fontSize = 13.sp,
    )
    // ACTIVITY_RECOGNITION became a runtime permission at API 29, so below that the card is not
    // shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Card(Modifier.fillMaxWidth(), border = BorderStroke(1.dp, glassRim(LocalPalette.current)), colors = CardDefaults.cardColors(containerColor = osdDeep)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Google driving detection", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The first matching branch wins. For example, permission granted without Play
                    // services gives the second line, and granted with Play services but Motion
                    // not yet available gives "Starting…".
                    val line = when {
                        actOk.value && Motion.available(context) -> "On: Google tells the app when you get in or out of a vehicle."
                        actOk.value && !Motion.playServices(context) -> "Google Play services isn't available on this phone."
                        actOk.value -> "Allowed. Starting…"
                        else -> "Allow \"Physical activity\" so the app knows when you're driving and when you've stopped."
                    }
                    Text(line, color = osdSlate, fontSize = 12.sp)
                }
                if (!actOk.value) {
                    // Launches the system permission dialog; its result arrives in the motionPerm
                    // callback above.
                    GlassOutlinedButton(onClick = { motionPerm.launch(Manifest.permission.ACTIVITY_RECOGNITION) }) { Text("Allow") }
                }
            }
        }
    }
    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so the card is hidden on older
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Card(Modifier.fillMaxWidth(), border = BorderStroke(1.dp, glassRim(LocalPalette.current)), colors = CardDefaults.cardColors(containerColor = osdDeep)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Vehicle Bluetooth", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (btOk.value) "Allowed: connecting to your car's Bluetooth counts as driving."
                        else "Optional: allow \"Nearby devices\" so connecting to your car's Bluetooth counts as driving.",
                        color = osdSlate, fontSize = 12.sp,
                    )
                }
                if (!btOk.value) {
                    // The result is handled by the btPerm callback, which restarts WatchService on
                    // grant.
                    GlassOutlinedButton(onClick = { btPerm.launch(Manifest.permission.BLUETOOTH_CONNECT) }) { Text("Allow") }
                }
            }
        }
    }

    Text("Connection", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // Describes reconnection behaviour only; nothing in this section controls it.
    Text(
        "When the phone switches between Wi-Fi and cellular, the app reconnects right away and tries again every 20 seconds for a minute. If it still can't reach the server, you'll get an alert with a Reconnect button.",
        color = osdSlate, fontSize = 13.sp,
    )
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, desc: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(desc, color = osdSlate, fontSize = 13.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
