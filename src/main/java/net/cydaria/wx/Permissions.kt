/*
 * Builds a Compose settings section that checks each permission and system setting that alert
 * delivery depends on, shows a pass or fail row for each, and offers a one-tap fix.
 * PermissionsSection reads live status from PhoneHealth and WatchService on each composition, and
 * the tick counter forces those reads to run again after permission results or LiveUpdates.changed
 * emissions. Fix buttons either start a runtime permission request through a launcher or open a
 * system settings page, and a denied request falls back to a settings page. PermRow draws each row
 * as a bordered card with an optional action button.
 */
package net.cydaria.wx

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.collectLatest

/**
 * Fully opaque ARGB colors; PermRow's passing border uses the same RGB digits as OK_GREEN with
 * alpha 0x55, so passing rows look dimmer than failing ones.
 */
val OK_GREEN = Color(0xFF4CC283)
val FIX_RED = Color(0xFFF05252)

// Every Android permission / system setting the app can need, listed in one place,
// with a status and one-tap fix for each.
@Composable
fun PermissionsSection(prefs: Prefs) {
    // One context serves every status query, settings intent and WatchService call below.
    val ctx = LocalContext.current
    // Bumped whenever state changes, so every health query re-reads the live value.
    var tick by remember { mutableIntStateOf(0) }
    // Status message shown under the buttons; it stays hidden while blank.
    var note by remember { mutableStateOf("") }
    // Keyed on Unit, so the collector starts once and lives as long as this section stays
    // composed; each emission bumps tick.
    LaunchedEffect(Unit) { LiveUpdates.changed.collectLatest { tick++ } }

    // On denial the notification settings page opens, so the user can still turn notifications on
    // there.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        tick++
        if (!it) PhoneHealth.openNotificationSettings(ctx)
    }
    // Stop then start makes the watcher pick up the newly granted background permission; a denial
    // opens app settings instead.
    val bgLocationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        tick++
        if (granted) {
            WatchService.stop(ctx); WatchService.start(ctx)
        } else PhoneHealth.openAppSettings(ctx)
    }
    // Our own disclosure shows first, explaining why background location is needed; the
    // "Allow all the time" system question fires on Continue.
    var showBgLocDisclosure by remember { mutableStateOf(false) }
    // Continue hides the disclosure and only then asks the system; the second callback hides it
    // without asking.
    if (showBgLocDisclosure) {
        BackgroundLocationDisclosure(
            {
                showBgLocDisclosure = false
                bgLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            },
            { showBgLocDisclosure = false },
        )
    }
    // Fine and coarse are requested together, and the user may grant only approximate, so any
    // granted entry counts as success; none granted opens app settings.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        tick++
        if (result.values.any { it }) {
            // Location is what "Alerts where I am" watches, so restart the watcher once it is granted.
            WatchService.stop(ctx); WatchService.start(ctx)
        } else {
            PhoneHealth.openAppSettings(ctx)
        }
    }
    // Reading tick here makes the queries below rerun whenever it changes.
    if (tick < 0) return

    // Every status is read once per composition into a local, so all rows and the summary agree
    // within one pass.
    val okNotifications = PhoneHealth.notificationsOn(ctx)
    val channels = PhoneHealth.channels(ctx)
    val canBg = PhoneHealth.batteryUnrestricted(ctx)
    val dataOk = PhoneHealth.backgroundDataOk(ctx)
    val usingPush = WatchService.pushMode(ctx)
    // In push mode the live connection is not required, so the alert path counts as working
    // whether or not WatchService is connected.
    val alertPathOk = WatchService.connected || usingPush
    val precise = PhoneHealth.preciseLocation(ctx)
    val anyLocation = PhoneHealth.anyLocation(ctx)
    val bgLocation = PhoneHealth.backgroundLocation(ctx)
    // PhoneHealth's count plus one for a missing alert path; for example, a count of 1 with no
    // connection and no push gives 2, shown as "2 things to fix".
    val problems = PhoneHealth.problemCount(ctx, prefs) + (if (alertPathOk) 0 else 1)

    // Exactly 1 gives "thing", every other count gives "things".
    Text(
        if (problems == 0) "Everything the app needs is allowed."
        else "$problems thing${if (problems == 1) "" else "s"} to fix so alerts reach this phone.",
        color = if (problems == 0) OK_GREEN else FIX_RED, fontSize = 14.sp,
    )

    PermRow("Notifications", okNotifications,
        if (okNotifications) "Weather alerts can show on this phone." else "Alerts are blocked, so you won't see or hear any weather alerts.",
        "Turn on", false) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, or when the
        // permission is held but notifications are still off, only the settings page can help.
        if (!PhoneHealth.notificationPermission(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            PhoneHealth.openNotificationSettings(ctx)
        }
    }

    // Channel rows appear only while notifications as a whole are on and at least one channel
    // exists; they are indented under the Notifications row.
    if (okNotifications && channels.isNotEmpty()) {
        Text("Alert channels", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        for (ch in channels) {
            PermRow(ch.name, ch.on,
                if (ch.on) "On" else "Turned off in Android settings: these alerts won't show.",
                "Turn on", true) { PhoneHealth.openChannelSettings(ctx, ch.id) }
        }
        TextButton(onClick = { PhoneHealth.openNotificationSettings(ctx) }) {
            Text("Manage sounds and channels in Android Settings")
        }
    }

    // Passed ok = true and an empty action, so this row never turns red and has no button; canBg
    // changes only the title and text, and the fix button is drawn separately below.
    PermRow(
        "Battery: " + if (canBg) "Unrestricted" else "Optimized",
        ok = true,
        if (canBg) (if (usingPush) "Urgent Google Push alerts arrive right away, even in deep sleep."
                    else "The live connection stays up all the time (uses a little more battery).")
        else "Saves battery. While the phone sleeps, alerts arrive by Google Push, usually within seconds.",
        "",
    ) {}
    if (!canBg) {
        // Build.MANUFACTURER is compared without regard to case.
        if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
            Text("Samsung: so the phone never puts the app to sleep, go to Settings › Battery › Background usage limits › Never sleeping apps and add OSD Weather Watch.",
                color = osdSlate, fontSize = 12.sp)
        }
        TextButton(onClick = { PhoneHealth.openBatterySettings(ctx) }) {
            Text(if (usingPush) "Recommended: Unrestricted, so urgent alerts aren't delayed in deep sleep"
                 else "Optional: keep the live connection always on (Unrestricted)")
        }
    }

    PermRow("Background data",
        dataOk,
        if (dataOk) "The app can use data in the background."
        else "Data Saver blocks the app in the background, so alerts can't arrive.",
        "Allow", false) { PhoneHealth.openDataSettings(ctx) }

    // In push mode the delivery row is purely informational: always passing, with no action.
    if (usingPush) {
        PermRow("Alert delivery", true,
            Push.deliveryLine(ctx) + ". The live connection runs only while the app is open.", "",
            false) {}
    } else {
        // Reconnect sets the note at once; the row's own state changes only when a later
        // composition reads WatchService.connected again.
        PermRow("Live connection",
            alertPathOk,
            if (alertPathOk) "Connected to the weather server: alerts arrive within seconds."
            else "Not connected right now. Alerts are checked every 15 minutes until it reconnects.",
            "Reconnect", false) { WatchService.reconnect(ctx); note = "Reconnecting…" }
    }

    // Location rows appear only when watchMe is on; otherwise an indented, always-passing row
    // explains that location isn't needed.
    if (prefs.watchMe) {
        PermRow("Location",
            anyLocation,
            if (precise) "Precise location allowed. Used for \"Alerts where I am\" (weather where you are)."
            else if (anyLocation) "Approximate location allowed. That's enough for weather where you are."
            else "Needed for \"Alerts where I am\": alerts about weather where you are. Approximate is enough.",
            "Allow", false) {
            locationLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        }
        // Background location is a separate permission from Android Q onward and is offered only
        // once foreground location is held; tapping shows the disclosure first instead of asking
        // directly.
        if (anyLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermRow("Location all the time",
                bgLocation,
                if (bgLocation) "Allowed, so \"Alerts where I am\" works while the app is closed."
                else "Choose \"Allow all the time\" so \"Alerts where I am\" keeps working when the app is closed.",
                "Allow", false) { showBgLocDisclosure = true }
        }
    } else {
        PermRow("Location (optional)", true,
            "\"Alerts where I am\" is off, so location isn't needed.", "", true) {}
    }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassOutlinedButton({
            // sendTest returning false is reported as blocked notifications.
            note = if (AlertNotifier.sendTest(ctx))
                "Sent a test alert. You should see it and hear your Severe sound and voice."
                else "Notifications are blocked. Turn them on first."
        }) { Text("Send test alert") }
        GlassOutlinedButton({ PhoneHealth.openAppSettings(ctx) }) { Text("App settings") }
    }
    if (note.isNotBlank()) Text(note, color = osdLight, fontSize = 13.sp)
}

@Composable
private fun PermRow(title: String, ok: Boolean, detail: String, action: String,
                    indent: Boolean = false, onAction: () -> Unit) {
    // An empty action hides the button, so onAction can never fire for such rows; indent widens
    // the start padding from 8dp to 20dp for nested rows.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = osdDeep),
        border = BorderStroke(1.dp, if (ok) Color(0x554CC283) else FIX_RED),
    ) {
        Row(modifier = Modifier.padding(start = if (indent) 20.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the button doesn't use, keeping the
            // button at the end of the row.
            Column(modifier = Modifier.weight(1f).padding(8.dp)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(detail, fontSize = 13.sp)
            }
            if (action.isNotEmpty()) {
                TextButton(onClick = onAction) { Text(action) }
            }
        }
    }
}
