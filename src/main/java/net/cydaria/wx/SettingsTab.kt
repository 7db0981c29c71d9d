/*
 * The settings tab: a scrolling list of section headers of which one at a time is open. Tapping a
 * header opens its section and closes the one before; tapping the open one closes it. The open
 * key comes from the caller's state, or from Prefs.settingsSection before the caller has one, and
 * every change is written back to both. The sections are their own composables; the
 * account section here joins the account pieces (password, this phone, theme, refresh interval,
 * location mode, My Weather sources, delete account and sign out). Each control writes Prefs where
 * the rest of the app reads the value, and sends the change to the server through the save
 * helpers, or lets the Prefs setter queue it through SettingsSync.
 */
package net.cydaria.wx

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Computes the open section key, then draws one header row per key, and only the open key's
 * section composable below its header. Because a section is composed only while it is open, the
 * remember state inside it is dropped when it closes and is built afresh when it reopens. The
 * account section emits its controls straight into the caller's Column, so the 8 dp spacing
 * applies to them. Each account control keeps its own remembered state and message holder. Server
 * calls run on rememberCoroutineScope, so they end if the tab leaves the composition.
 */
@Composable
fun SettingsTab(
    prefs: Prefs,
    isAdmin: Boolean,
    openSection: String?,
    onSectionChange: (String) -> Unit,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
) {
    // "" means every section is closed.
    val open = openSection ?: prefs.settingsSection
    // Toggles the section. With "quiet" open, tapping "quiet" gives "" and tapping "battery" gives
    // "battery". Prefs is written before the callback, so a caller without its own state gets the
    // same key on the next composition.
    val pick = { key: String ->
        val next = if (key == open) "" else key
        prefs.settingsSection = next
        onSectionChange(next)
    }
    // The list order is the on-screen order; "atera" is added just before "about", and only for
    // admins.
    val sections = listOf(
        "alerts" to "Alerts and voice",
        "quiet" to "Quiet hours and snooze",
        "battery" to "Battery and driving",
        "permissions" to "Permissions",
        "radio" to "My Radio",
        "account" to "Account",
    ) + (if (isAdmin) listOf("atera" to "Atera import") else emptyList()) + listOf("about" to "About")
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).underBars().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Settings", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        for ((key, title) in sections) {
            Row(
                Modifier.fillMaxWidth().picked(key == open).clickable { pick(key) }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, Modifier.weight(1f).padding(start = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(if (key == open) "▾" else "▸", color = osdSlate, fontSize = 18.sp)
            }
            // The content appears right under its own header because it is drawn inside the same
            // loop pass.
            if (key == open) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every key in sections has a branch; any other key draws nothing.
                    when (key) {
                        "alerts" -> AlertsVoiceSection(prefs)
                        "quiet" -> QuietSection(prefs)
                        "battery" -> BatteryDrivingSection(prefs)
                        "permissions" -> PermissionsSection(prefs)
                        "radio" -> RadioSection(prefs)
                        "account" -> AccountSection(prefs, onRefresh, onSignOut)
                        "atera" -> AteraSection(prefs, onRefresh)
                        "about" -> AboutSection(prefs)
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountSection(prefs: Prefs, onRefresh: () -> Unit, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // A null username shows as empty; the admin suffix comes from prefs.role alone.
    Text("Signed in as ${prefs.username ?: ""}" + if (prefs.role == "admin") " (admin)" else "", color = osdLight)
    Button(onClick = onSignOut) { Text("Sign out") }

    Text("Change password", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val current = remember { mutableStateOf("") }
    val new1 = remember { mutableStateOf("") }
    val new2 = remember { mutableStateOf("") }
    val pwMsg = remember { mutableStateOf("") }
    // Each password field is cut to 200 characters as the user types.
    PasswordField(current.value, { current.value = it.take(200) }, "Current password", Modifier.fillMaxWidth())
    PasswordField(new1.value, { new1.value = it.take(200) }, "New password", Modifier.fillMaxWidth())
    PasswordField(new2.value, { new2.value = it.take(200) }, "New password again", Modifier.fillMaxWidth())
    // Only the current password and the first new password gate the button; the repeat is compared
    // on click.
    Button(
        enabled = current.value.isNotEmpty() && new1.value.isNotEmpty(),
        onClick = {
            if (new1.value != new2.value) {
                pwMsg.value = "The new passwords don't match."
            } else {
                scope.launch {
                    // The message holder gets the text from whichever branch finishes, once the
                    // coroutine ends.
                    pwMsg.value = try {
                        Api(prefs).changePassword(current.value, new1.value)
                        // The fields are cleared only after changePassword returns without
                        // throwing.
                        current.value = ""; new1.value = ""; new2.value = ""
                        "Password changed."
                    } catch (e: ApiException) {
                        // ApiException is caught first so that the server's own message can be
                        // shown; any other exception is reported as a connection problem.
                        e.message ?: "Couldn't change the password."
                    } catch (e: Exception) {
                        "Can't reach the server. Check your connection."
                    }
                }
            }
        },
    ) { Text("Change password") }
    if (pwMsg.value.isNotBlank()) Text(pwMsg.value, color = osdLight, fontSize = 14.sp)

    Text("This phone", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Text("Removes this phone's card and its alert registration from your account.", color = osdSlate, fontSize = 13.sp)
    val phoneMsg = remember { mutableStateOf<String?>(null) }
    val phoneBusy = remember { mutableStateOf(false) }
    // The card id is built from the username and a cleaned device id. For user "ann" and device id
    // "AB:12 cd", the id is lowercased, every character outside a-z, 0-9, _ and - is removed,
    // giving "me-ann-ab12cd"; the device part is capped at 40 characters.
    GlassOutlinedButton(enabled = !phoneBusy.value, onClick = {
        phoneBusy.value = true
        phoneMsg.value = null
        // The card id this phone's own location carries (as WatchService names it).
        val cardId = "me-${prefs.username ?: ""}-" +
            Regex("[^a-z0-9_-]").replace(prefs.deviceId.lowercase(Locale.ROOT), "").take(40)
        scope.launch {
            // The success lambda sets "Removed." and calls onRefresh; the message and busy holders
            // are passed in for the coroutine to update.
            RemovePhoneCoroutine(prefs, cardId, { phoneMsg.value = "Removed."; onRefresh() }, phoneMsg, phoneBusy).run()
        }
    }) { Text("Remove this phone") }
    phoneMsg.value?.let { Text(it, color = osdLight, fontSize = 14.sp) }

    Text("Appearance", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // The selected value is read from ThemeChoice.mode rather than Prefs, so the chooser shows the
    // same state that ThemeChoice's readers see.
    Choice("Theme", listOf("dark" to "Dark", "light" to "Light", "system" to "Phone setting"), ThemeChoice.mode.value, { v ->
        prefs.theme = v
        ThemeChoice.mode.value = v
        // The local value is set before the server save starts, so the theme changes whether or
        // not the save succeeds.
        scope.launch { saveTheme(prefs, v) }
    })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Liquid glass", Modifier.weight(1f))
        // The Prefs setter queues the change for the server through SettingsSync.
        Switch(ThemeChoice.glass.value, { on ->
            prefs.glass = on
            ThemeChoice.glass.value = on
        })
    }

    Text("Refresh", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // This is read from Prefs only on the first composition; the chooser then goes by this holder.
    val refreshMin = remember { mutableIntStateOf(prefs.refreshMin) }
    val refreshMsg = remember { mutableStateOf("") }
    // The option keys are the strings of fixed numbers, so v.toInt() always parses; picking "15"
    // stores 15.
    Choice("Refresh every", listOf(5, 10, 15, 30, 60).map { "$it" to "$it minutes" }, "${refreshMin.intValue}", { v ->
        refreshMin.intValue = v.toInt()
        prefs.refreshMin = refreshMin.intValue
        // The holder and the message state go to the save helper, which reports through
        // refreshMsg.
        scope.launch { saveRefreshMinutes(prefs, refreshMin, refreshMsg) }
    })
    if (refreshMsg.value.isNotBlank()) Text(refreshMsg.value, color = osdLight, fontSize = 14.sp)

    Text("Location", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val zip = remember { mutableStateOf(prefs.zipCode) }
    // The starting text reflects the location mode saved in Prefs.
    val zipMsg = remember {
        mutableStateOf(if (prefs.zipMode) "Using ZIP ${prefs.zipCode} as your location." else "Using this phone's location.")
    }
    // Only digits are kept, up to five, so typing "12a34567" leaves "12345".
    OutlinedTextField(
        zip.value, { zip.value = it.filter(Char::isDigit).take(5) }, modifier = Modifier.fillMaxWidth(),
        label = { Text("ZIP code") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button is enabled only when the ZIP has exactly five digits.
        Button(enabled = zip.value.length == 5, onClick = { scope.launch { saveZipLocation(prefs, ctx, zip, zipMsg) } }) {
            Text("Use this ZIP")
        }
        GlassOutlinedButton(onClick = {
            scope.launch {
                zipMsg.value = try {
                    // Prefs takes the mode the server returns, and only then is WatchService
                    // restarted so that it starts again after the new mode is stored.
                    prefs.applyLocationMode(Api(prefs).setLocationMode("device", ""))
                    WatchService.stop(ctx)
                    WatchService.start(ctx)
                    "Using this phone's location."
                } catch (e: Exception) {
                    // Any failure leaves the error text, or "Couldn't save", as the status line.
                    e.message ?: "Couldn't save"
                }
            }
        }) { Text("Use phone location") }
    }
    // The status line is always drawn, unlike the password and refresh messages, which appear only
    // when they are not blank.
    Text(zipMsg.value, color = osdLight, fontSize = 14.sp)

    Text("My Weather", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val sources = remember { mutableStateOf(prefs.mwShowSources) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Show where the rain data comes from", Modifier.weight(1f))
        Switch(sources.value, { on ->
            sources.value = on
            prefs.mwShowSources = on
            // As with the theme, Prefs is written first and the server save follows in the
            // background.
            scope.launch { saveMwSources(prefs, on) }
        })
    }

    Text("Delete account", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // DeleteAccountSection has signed out locally already; onSignOut takes the app to sign-in.
    DeleteAccountSection(prefs, onSignOut)
}
