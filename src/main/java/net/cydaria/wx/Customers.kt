/*
 * Renders the customer-site and settings pieces of the Compose UI, all driven by org.json objects
 * from Api. SiteBadges and ContactLine display a site's Atera link state and contact fields, and
 * tapping a phone, email or website opens a system intent. EditSiteDialog copies a site's fields
 * into local state, lets each differing field be taken from Atera's copy, and posts every field
 * plus an atera_ flag per field in one update. QuietSection first shows the quiet-hours settings
 * stored in Prefs, then replaces them with the server's copy; every save or snooze pushes the
 * server's reply back through applyQuiet. AteraSection loads the import status once and shows the
 * last result and the skipped customers.
 */
package net.cydaria.wx

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

val LINKED_BLUE = Color(0xFF123A57)

@Composable
fun SiteBadges(site: JSONObject) {
    // A site missing the atera_linked key counts as not linked, because optBoolean falls back to
    // false.
    val linked = site.optBoolean("atera_linked")
    // A missing local_edits array gives an empty list, which hides the "Edited here" line below.
    val edits = site.optJSONArray("local_edits")?.let { arr ->
        (0 until arr.length()).map { arr.optString(it) }
    } ?: emptyList()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (linked) {
            Text(
                "ATERA LINKED", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = LocalPalette.current.badgeText,
                modifier = Modifier.clip(badgeShape())
                    .background(LocalPalette.current.badgeBg).padding(horizontal = 8.dp, vertical = 2.dp)
            )
        } else {
            Text(
                "NOT LINKED", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = osdSlate,
                modifier = Modifier.border(1.dp, osdOutline, badgeShape()).padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
        // This badge does not depend on the linked flag, so it can appear next to either the
        // linked or the not-linked badge.
        if (site.optBoolean("atera_missing")) {
            Text(
                "NOT FOUND IN ATERA", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.Black,
                modifier = Modifier.clip(badgeShape())
                    .background(levelColors["watch"]!!).padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
        // Local edits are listed only for linked sites, since for an unlinked site there is no
        // synced Atera data for them to override.
        if (linked && edits.isNotEmpty()) {
            Text("Edited here: " + edits.joinToString(", "), fontSize = 11.sp, color = osdSlate)
        }
    }
}

@Composable
fun ContactLine(site: JSONObject) {
    val ctx = LocalContext.current
    val contact = contactValue(site, "contact")
    val phone = contactValue(site, "phone")
    val email = contactValue(site, "email")
    val web = contactValue(site, "website")
    val notes = contactValue(site, "notes")
    // Emits nothing at all when every field is blank, so a site with no contact details adds no
    // empty Column to the layout.
    if (listOfNotNull(contact, phone, email, web, notes).isEmpty()) return
    Column {
        if (contact != null) Text(contact, fontSize = 13.sp, color = osdLight)
        if (phone != null) {
            Text(
                phone, fontSize = 13.sp, color = osdLight,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { dialPhone(ctx, phone) }
            )
        }
        if (email != null) {
            Text(
                email, fontSize = 13.sp, color = osdLight,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { mailTo(ctx, email) }
            )
        }
        if (web != null) {
            Text(
                web, fontSize = 13.sp, color = osdLight,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { openWebsite(ctx, web) }
            )
        }
        if (notes != null) Text("Notes: " + notes, fontSize = 13.sp, color = osdSlate)
    }
}

/**
 * Turns both a blank value and the literal text "null" into null, so callers can test with a plain
 * null check. The text "null" is what optString returns for a JSON null value.
 */
private fun contactValue(site: JSONObject, field: String): String? {
    val v = site.optString(field)
    if (v.isBlank() || v == "null") return null
    return v
}

private fun dialPhone(ctx: Context, number: String) {
    try {
        // Keeps only digits and '+', so "(555) 123-4567" dials as "5551234567".
        val clean = number.filter { it.isDigit() || it == '+' }
        // Any exception is swallowed, for example when no app can handle the intent, so a tap
        // never crashes the screen.
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + clean)))
    } catch (_: Exception) {}
}

private fun mailTo(ctx: Context, email: String) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)))
    } catch (_: Exception) {}
}

private fun openWebsite(ctx: Context, address: String) {
    try {
        val url = if (address.startsWith("http")) address else "https://" + address
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {}
}

/**
 * Pairs each JSON key with its form label. The order fixes both the order of the form fields and
 * the order of the keys in the save body. The "address" key is shown with AddressField instead of
 * a plain text field.
 */
private val EDIT_FIELDS = listOf(
    "name" to "Name",
    "address" to "Street address",
    "contact" to "Contact person",
    "phone" to "Phone",
    "email" to "Email",
    "website" to "Website",
    "notes" to "Notes"
)

@Composable
fun EditSiteDialog(prefs: Prefs, site: JSONObject, onDone: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    val linked = site.optBoolean("atera_linked")
    // When the site has no atera_values object, an empty one is used, so the has() checks below
    // are false and no "Use Atera's" row is shown.
    val atera = site.optJSONObject("atera_values") ?: JSONObject()
    // The map is filled once, when the dialog is first composed. Later recompositions keep the
    // user's typing rather than reloading the values from site.
    val values = remember {
        mutableStateMapOf<String, String>().apply {
            for ((key, _) in EDIT_FIELDS) put(key, currentValue(site, key))
        }
    }
    // Starts out empty, so no field is taken from Atera until its checkbox is ticked.
    val useAtera = remember { mutableStateMapOf<String, Boolean>() }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onCancel() },
        confirmButton = {
            Button(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    msg.value = "Saving."
                    scope.launch {
                        // busy stays true on success because onDone is expected to close the
                        // dialog. On failure, busy is cleared so the user can retry or cancel.
                        try {
                            val body = JSONObject()
                            // Every field is always sent, whether or not it changed. For example,
                            // the phone field adds both "phone" and "atera_phone" (false unless
                            // its box is ticked).
                            for ((key, _) in EDIT_FIELDS) {
                                body.put(key, values[key] ?: "")
                                body.put("atera_" + key, useAtera[key] == true)
                            }
                            // The fields taken from Atera also go as use_atera.
                            Api(prefs).editCustomer(body, useAtera.filterValues { it }.keys.toList(), site.optString("id"))
                            onDone()
                        } catch (e: Exception) {
                            msg.value = e.message ?: "Couldn't save."
                            busy.value = false
                        }
                    }
                }
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(enabled = !busy.value, onClick = onCancel) { Text("Cancel") }
        },
        title = { Text("Edit " + currentValue(site, "name")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for ((key, label) in EDIT_FIELDS) {
                    // Atera's value is offered only for a linked site whose atera_values object
                    // actually has this key.
                    val ateraValue: String? =
                        if (linked && atera.has(key)) atera.optString(key) else null
                    val picked = useAtera[key] == true
                    // Edits in the address field are ignored while Atera's value is picked, which
                    // matches the disabled text fields used for the other keys.
                    if (key == "address") {
                        AddressField(
                            values[key] ?: "",
                            { if (!picked) values[key] = it.take(300) },
                            label,
                            prefs
                        )
                    } else {
                        OutlinedTextField(
                            value = values[key] ?: "",
                            onValueChange = {
                                values[key] = it.take(if (key == "notes") 4000 else 300)
                            },
                            enabled = !picked, singleLine = key != "notes",
                            label = { Text(label) }, modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // The row is hidden when Atera's value already equals the site's stored value,
                    // since choosing it would change nothing.
                    if (ateraValue != null && ateraValue != currentValue(site, key)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Ticking the box puts Atera's value into the field. Unticking it
                            // restores the site's stored value and drops anything the user had
                            // typed.
                            Checkbox(
                                checked = picked,
                                onCheckedChange = {
                                    useAtera[key] = it
                                    values[key] = if (it) ateraValue else currentValue(site, key)
                                }
                            )
                            // A blank Atera value is shown as "(blank)", so choosing it visibly
                            // means clearing the field.
                            val shown = ateraValue.ifBlank { "(blank)" }
                            Text("Use Atera's: " + shown, fontSize = 12.sp, color = osdSlate)
                        }
                    }
                }
                if (linked) {
                    Text(
                        "Fields you change here are kept. The hourly Atera sync won't overwrite them.",
                        fontSize = 12.sp, color = osdSlate
                    )
                }
                if (msg.value.isNotBlank()) Text(msg.value, color = osdError)
            }
        }
    )
}

/**
 * Like contactValue, but returns "" instead of null. This lets the result be compared directly
 * with Atera's value and used as text-field content.
 */
private fun currentValue(site: JSONObject, field: String): String {
    val v = site.optString(field)
    return if (v == "null") "" else v
}

@Composable
fun QuietSection(prefs: Prefs) {
    val scope = rememberCoroutineScope()
    // Starts from the copy stored on the device through Quiet.read. The LaunchedEffect below
    // replaces it with the server's copy when that call succeeds.
    val q = remember { mutableStateOf(Quiet.read(prefs)) }
    val msg = remember { mutableStateOf("") }
    val enabled = remember { mutableStateOf(q.value.optBoolean("enabled")) }
    // The defaults 22:00 and 06:00 must match the ones in applyQuiet so that the settings look the
    // same before and after a server refresh.
    val start = remember { mutableStateOf(q.value.optString("start", "22:00")) }
    val end = remember { mutableStateOf(q.value.optString("end", "06:00")) }
    val days = remember { mutableStateOf(quietDays(q.value)) }
    val allowExtreme = remember { mutableStateOf(q.value.optBoolean("allow_extreme", true)) }
    val allowSevere = remember { mutableStateOf(q.value.optBoolean("allow_severe", false)) }
    // Runs once per entry into the composition. If the fetch fails, the stored settings stay on
    // screen and the status line is worked out from them.
    LaunchedEffect(Unit) {
        try {
            applyQuiet(prefs, q, enabled, start, end, days, allowExtreme, allowSevere,
                Api(prefs).quiet())
            msg.value = quietStatus(q.value)
        } catch (_: Exception) {
            msg.value = quietStatus(q.value)
        }
    }
    Text(
        "The app keeps updating during quiet hours, but alerts won't sound, speak or pop up " +
            "(except the ones you let through). They still show in the Alerts tab. Times are " +
            "Central. Also set on the website.",
        fontSize = 13.sp, color = osdSlate
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Use quiet hours", Modifier.weight(1f))
        Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
    }
    // Half-hour steps through the day
    val times = (0 until 48).map { String.format("%02d:%02d", it / 2, (it % 2) * 30) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The current value is added to the half-hour list so that an off-grid time such as
        // "22:15" can still be selected. A plain string sort keeps the order right because every
        // entry is a zero-padded "HH:mm".
        Choice("Starts", (times + start.value).distinct().sorted().map { it to quietLabel(it) },
            start.value, { start.value = it }, Modifier.weight(1f))
        Choice("Ends", (times + end.value).distinct().sorted().map { it to quietLabel(it) },
            end.value, { end.value = it }, Modifier.weight(1f))
    }
    Text("On these days (the day quiet hours start)", fontSize = 13.sp, color = osdLight)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((d, lbl) in listOf(
            "mon" to "Mon", "tue" to "Tue", "wed" to "Wed", "thu" to "Thu",
            "fri" to "Fri", "sat" to "Sat", "sun" to "Sun"
        )) {
            val on = days.value.contains(d)
            FilterChip(
                selected = on,
                onClick = { days.value = if (days.value.contains(d)) days.value - d else days.value + d },
                label = { Text(lbl) },
                leadingIcon = if (on) {
                    { Icon(Icons.Default.Check, null, Modifier.size(FilterChipDefaults.IconSize)) }
                } else null,
                colors = pickedChipColors()
            )
        }
    }
    Row(
        Modifier.fillMaxWidth().picked(allowExtreme.value),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = allowExtreme.value, onCheckedChange = { allowExtreme.value = it })
        Text("Let Extreme alerts through (tornado warnings and the worst storms)", fontSize = 14.sp)
    }
    Row(
        Modifier.fillMaxWidth().picked(allowSevere.value),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = allowSevere.value, onCheckedChange = { allowSevere.value = it })
        Text("Let Severe alerts through too", fontSize = 14.sp)
    }
    Button(onClick = {
        if (enabled.value && days.value.isEmpty()) {
            msg.value = "Pick at least one day."
        } else {
            // Filters a fixed week list rather than converting the set directly, so the days
            // always go out in Monday-to-Sunday order.
            val daysArr = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
                .filter { days.value.contains(it) }
            val body = JSONObject()
                .put("enabled", enabled.value)
                .put("start", start.value).put("end", end.value)
                .put("days", JSONArray(daysArr))
                .put("allow_extreme", allowExtreme.value)
                .put("allow_severe", allowSevere.value)
            // The server's reply replaces all the on-screen values, so any setting the server
            // changes or rejects shows up as it was actually stored.
            saveQuiet(scope, prefs, msg, q, enabled, start, end, days, allowExtreme,
                allowSevere, body)
        }
    }) { Text("Save quiet hours") }
    Text("Quiet right now for", fontSize = 13.sp, color = osdLight)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each button sends only snooze_hours. Zero is sent for "Turn off".
        for ((hours, label) in listOf(
            1 to "1 hour", 2 to "2 hours", 4 to "4 hours", 8 to "8 hours", 0 to "Turn off"
        )) {
            GlassOutlinedButton(onClick = {
                saveQuiet(scope, prefs, msg, q, enabled, start, end, days, allowExtreme,
                    allowSevere, JSONObject().put("snooze_hours", hours))
            }) { Text(label) }
        }
    }
    if (msg.value.isNotBlank()) Text(msg.value, fontSize = 13.sp, color = osdLight)
}

private fun quietDays(q: JSONObject): Set<String> {
    // A missing days array means every day, while an empty array stays empty. This lets older
    // settings that have no days list apply all week.
    val arr = q.optJSONArray("days") ?: return setOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    return (0 until arr.length()).map { arr.optString(it) }.toSet()
}

private fun quietStatus(q: JSONObject): String {
    // The checks run in order of priority: an active snooze is reported first, then a quiet window
    // that is running right now, and only then the enabled flag.
    if (Quiet.snoozedUntil(q) > System.currentTimeMillis()) {
        return "Quiet until " + fmtTime(q.optString("snooze_until"))
    }
    if (Quiet.activeNow(q)) return "Quiet hours are on right now."
    return if (q.optBoolean("enabled")) "Quiet hours are set." else "Quiet hours are off."
}

private fun applyQuiet(
    prefs: Prefs, q: MutableState<JSONObject>, enabled: MutableState<Boolean>,
    start: MutableState<String>, end: MutableState<String>, days: MutableState<Set<String>>,
    allowExtreme: MutableState<Boolean>, allowSevere: MutableState<Boolean>, result: JSONObject
) {
    // Stores the server's object in three places: the state used for status text, the Prefs copy
    // that Quiet.read returns later, and each editor field.
    q.value = result
    prefs.quietJson = result.toString()
    enabled.value = result.optBoolean("enabled")
    start.value = result.optString("start", "22:00")
    end.value = result.optString("end", "06:00")
    days.value = quietDays(result)
    allowExtreme.value = result.optBoolean("allow_extreme", true)
    allowSevere.value = result.optBoolean("allow_severe", false)
}

private fun saveQuiet(
    scope: CoroutineScope, prefs: Prefs, msg: MutableState<String>,
    q: MutableState<JSONObject>, enabled: MutableState<Boolean>,
    start: MutableState<String>, end: MutableState<String>, days: MutableState<Set<String>>,
    allowExtreme: MutableState<Boolean>, allowSevere: MutableState<Boolean>, body: JSONObject
) {
    scope.launch {
        // Shows the saving message before the request starts. On failure, the editor fields keep
        // whatever the user entered.
        msg.value = "Saving\u2026"
        msg.value = try {
            applyQuiet(prefs, q, enabled, start, end, days, allowExtreme, allowSevere,
                Api(prefs).saveQuiet(body))
            "Saved. " + quietStatus(q.value)
        } catch (e: Exception) {
            e.message ?: "Couldn't save."
        }
    }
}

// "HH:mm" (24-hour) to a 12-hour label like "10:00 PM"
private fun quietLabel(time: String): String {
    // Expects "HH:mm". Trace for "00:30": hour 0 gives 12, so the label is "12:30 AM". Trace for
    // "22:00": 22 % 12 is 10, so the label is "10:00 PM". Noon becomes "12:00 PM" because hour 12
    // is not below 12.
    val parts = time.split(":").map { it.toInt() }
    val hour = parts[0]
    val minute = parts[1]
    val hour12 = if (hour % 12 == 0) 12 else hour % 12
    return hour12.toString() + ":" + String.format("%02d", minute) + " " + (if (hour < 12) "AM" else "PM")
}

@Composable
fun AteraSection(prefs: Prefs, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds. Until then, only the description and any error
    // message are shown, with no status card and no sync button.
    val atera = remember { mutableStateOf<JSONObject?>(null) }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        try {
            atera.value = Api(prefs).atera()
        } catch (e: Exception) {
            msg.value = e.message ?: "Couldn't load."
        }
    }
    Text(
        "Imports your Atera customers as VIP sites every hour. A VIP site entered by hand " +
            "with the same street address or name is linked instead of duplicated. Edits made " +
            "here or on the website are kept at each sync. The Atera API key is set up on the " +
            "website (Settings › Atera import).",
        fontSize = 13.sp, color = osdSlate
    )
    atera.value?.let { a ->
        val last = a.optJSONObject("last_result") ?: JSONObject()
        // Without an API key, the setup hint is shown. Without a last_sync time, "Not synced yet"
        // is shown. Otherwise the summary of the last run is shown.
        val line = when {
            !a.optBoolean("api_key_set") -> "Not set up yet: add the Atera API key on the website."
            a.optString("last_sync").isBlank() -> "Not synced yet"
            else -> last.optString("summary")
        }
        Column(
            modifier = Modifier.fillMaxWidth().panel(osdOutline).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(line, fontWeight = FontWeight.Bold)
            if (a.optString("last_sync").isNotBlank()) {
                Text(
                    "Last sync " + fmtTime(a.optString("last_sync")) +
                        " (" + last.optString("trigger") + ")" +
                        (if (last.has("customers")) " · " + last.optInt("customers") + " customers in Atera" else ""),
                    fontSize = 12.sp, color = osdSlate
                )
            }
            Text(
                if (a.optBoolean("enabled")) "Hourly import is on." else "Hourly import is off (turn it on on the website).",
                fontSize = 12.sp, color = osdSlate
            )
            val skipped = last.optJSONArray("skipped")
            if (skipped != null && skipped.length() > 0) {
                Text("Skipped:", fontSize = 13.sp, color = osdLight)
                // At most 20 skipped customers are listed, so a long skip list cannot stretch the
                // panel without limit.
                val cap = min(skipped.length(), 20)
                for (i in 0 until cap) {
                    val s = skipped.getJSONObject(i)
                    Text(
                        "• " + s.optString("name") + ": " + s.optString("reason"),
                        fontSize = 12.sp, color = osdSlate
                    )
                }
            }
        }
        Button(
            enabled = !busy.value && a.optBoolean("api_key_set"),
            onClick = {
                busy.value = true
                msg.value = "Syncing with Atera\u2026"
                scope.launch {
                    try {
                        // The message comes from last_result in the sync's response. If that
                        // object has no summary, optString returns "", so the message is blank and
                        // hidden. "Synced." appears only when last_result itself is missing.
                        val result = Api(prefs).ateraSync().optJSONObject("last_result")
                        busy.value = false
                        msg.value = result?.optString("summary") ?: "Synced."
                        // The status is loaded again so the card shows the new state, and then
                        // onChanged lets the caller refresh its own data.
                        atera.value = Api(prefs).atera()
                        onChanged()
                    } catch (e: Exception) {
                        busy.value = false
                        msg.value = e.message ?: "Sync failed."
                    }
                }
            }
        ) { Text("Sync now") }
    }
    if (msg.value.isNotBlank()) Text(msg.value, fontSize = 13.sp, color = osdLight)
}
