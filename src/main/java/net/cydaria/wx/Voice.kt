/*
 * Builds the alerts and voice settings section: per-level notify and speak choices, alert-type
 * rows, per-level tones, the silent-mode override, voice choice, speech speed and level previews.
 * Each control keeps its own Compose state and writes the same value into Prefs in its change
 * handler, so the screen and stored settings move together. Most of that state is remembered
 * against SettingsSync.version, so a bump there re-reads it from Prefs. One tick counter drives
 * the rebuild of the tone list and the voice list through key(tick); picker results, resets,
 * engine readiness and a timed re-check bump it. Speaker is initialised in the LaunchedEffect
 * before its engine and voice answers can be trusted.
 */
package net.cydaria.wx

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope

@Composable
fun AlertsVoiceSection(prefs: Prefs) {
    val ctx = LocalContext.current
    // Bumped to rebuild the tone and voice lists: when a custom sound is picked or cleared,
    // and when the speech engine reports it is ready.
    var tick by remember { mutableIntStateOf(0) }
    // Selected natural voice key ("" = phone default).
    var voiceName by remember { mutableStateOf(prefs.voiceName ?: "") }
    // Keying remember on SettingsSync.version throws this state away and reloads it from prefs
    // whenever the version changes. Without the key, the slider and switches would keep their old
    // values after new settings were written elsewhere.
    var voiceRate by remember(SettingsSync.version.intValue) { mutableFloatStateOf(prefs.voiceRate) }
    var speakLevels by remember(SettingsSync.version.intValue) { mutableStateOf(prefs.speakLevels) }
    var notifyLevels by remember(SettingsSync.version.intValue) { mutableStateOf(prefs.notifyLevels) }
    var toneEnabled by remember(SettingsSync.version.intValue) { mutableStateOf(prefs.toneEnabled) }
    var loudOnSilent by remember(SettingsSync.version.intValue) { mutableStateOf(prefs.loudOnSilent) }
    // Level to file a custom sound against; set just before the picker opens, and saved so a
    // recreated activity still files the pick under it.
    var pickLevel by rememberSaveable { mutableStateOf("severe") }
    // Runs once while this section stays in composition. It points Speaker.onReady at a tick bump,
    // so the voice list redraws once the engine has loaded.
    LaunchedEffect(Unit) {
        Speaker.init(ctx)
        Speaker.onReady = { tick++ }
        // Engine init can land just after we first ask; re-read the install state once it has a little time.
        delay(1500)
        tick++
    }
    // The result callback has no level of its own, so it files the pick under pickLevel, which the
    // Change button sets just before launching. A cancelled picker leaves prefs untouched. An OK
    // result with no picked URI stores null, the same as Reset, so the built-in tone is used
    // again.
    val pickSound = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            val picked: Uri? = res.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            prefs.setSoundUri(pickLevel, picked?.toString())
            tick++
        }
    }
    Text("Which alerts", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // The four levels, always in this order. A level's row is highlighted when either its notify
    // or its speak box is on.
    listOf("watch", "threat", "severe", "extreme").forEach { level ->
        Column {
            Row(
                Modifier.picked(level in notifyLevels || level in speakLevels),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    LEVEL_NAMES[level] ?: level,
                    Modifier.weight(1f).padding(start = 8.dp),
                    fontWeight = FontWeight.SemiBold
                )
                Text("Notify", fontSize = 12.sp, color = osdSlate)
                // The sets are replaced, not changed in place, so the new value triggers
                // recomposition before it is saved. Adding a level that is already present leaves
                // the set as it was.
                Checkbox(checked = level in notifyLevels,
                    onCheckedChange = { on ->
                        notifyLevels = if (on) notifyLevels + level else notifyLevels - level
                        prefs.notifyLevels = notifyLevels
                    })
                Text("Speak", fontSize = 12.sp, color = osdSlate)
                Checkbox(checked = level in speakLevels,
                    onCheckedChange = { on ->
                        speakLevels = if (on) speakLevels + level else speakLevels - level
                        prefs.speakLevels = speakLevels
                    })
            }
            // Shows the phrase the voice speaks for this level.
            Text("Says: \"${LEVEL_PHRASES[level]}\"", fontSize = 12.sp, color = osdSlate)
        }
    }
    // The weather row is the only type row that asks before it is turned off. The rows below pass
    // showNear = true.
    AlertTypeRow(
        prefs = prefs, id = "weather",
        title = "Weather alerts for my places and phones",
        about = "Severe weather, rain and storms headed for your places and phones (the main " +
            "alerts). On unless you turn it off.",
        showNear = false, confirmWhenOff = true
    )
    DevelopmentAlertRow(prefs)
    FaaAlertRow(prefs)
    AlertTypeRow(
        prefs = prefs, id = "aircraft", title = "Aircraft emergencies",
        about = "An aircraft squawking 7700 (emergency), 7600 (radio failure) or 7500 " +
            "(hijack). Not spoken.",
        showNear = true
    )
    AlertTypeRow(
        prefs = prefs, id = "ships", title = "Ships in distress",
        about = "AIS distress beacons (search-and-rescue transmitter, man overboard, EPIRB) " +
            "and ships aground. Not spoken.",
        showNear = true
    )
    AlertTypeRow(
        prefs = prefs, id = "platforms", title = "Distress near offshore oil & gas platforms",
        about = "A ship's distress beacon within 5 nautical miles of a platform in the Gulf. " +
            "Not spoken.",
        showNear = true
    )
Text("Alert tones", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Play a tone before the spoken alert")
            Text("Each level has its own tone, so you can tell them apart before the voice starts.",
                color = osdSlate, fontSize = 13.sp)
        }
        Switch(toneEnabled, { on ->
            toneEnabled = on
            prefs.toneEnabled = on
        })
    }
    // The tone rows read prefs directly. A tick bump inside key(tick) recreates them, so a new
    // pick or a reset shows up at once.
    if (toneEnabled) {
        key(tick) {
            listOf("watch", "threat", "severe", "extreme").forEach { level ->
                val uri = prefs.soundUri(level)
                // The system title is used when a custom URI is set and its lookup works. With no
                // URI, a null ringtone or any exception, the label falls back: a severe level with
                // no custom sound shows "Built-in " plus LEVEL_NAMES["severe"] plus " tone".
                val title = uri?.let {
                    try {
                        RingtoneManager.getRingtone(ctx, Uri.parse(it))?.getTitle(ctx)
                    } catch (_: Exception) {
                        null
                    }
                } ?: "Built-in ${LEVEL_NAMES[level]} tone"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(LEVEL_NAMES[level] ?: level)
                        Text(title, color = osdSlate, fontSize = 13.sp)
                    }
                    // Plays the tone for this level with an empty completion callback.
                    TextButton({ TonePlayer.play(ctx, level) {} }) { Text("Test") }
                    TextButton({
                        pickLevel = level
                        // Opens the system picker for all sound types, with the current custom
                        // sound preselected, or nothing when none is set.
                        pickSound.launch(
                            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri?.let { Uri.parse(it) })
                        )
                    }) {
                        Text("Change")
                    }
                    // Reset appears only for a level with a custom sound. It clears the sound and
                    // bumps tick so the title reverts.
                    if (uri != null) {
                        TextButton({
                            prefs.setSoundUri(level, null); tick++
                        }) { Text("Reset") }
                    }
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Sound even on silent")
            Text("Uses the alarm volume so alerts are heard when the ringer is off.",
                color = osdSlate, fontSize = 13.sp)
        }
        // Only the flag is saved here; the alert playback code decides how it uses the alarm
        // volume.
        Switch(loudOnSilent, { on ->
            loudOnSilent = on
            prefs.loudOnSilent = on
        })
    }
    Text("Voice", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    key(tick) {
        // Rebuilt when the engine reports its voices — which lands asynchronously, just after we
        // first ask. Without this the natural voices never show on; only the phone-default row does.
        val googleEngine = Speaker.engine == "com.google.android.tts"
        Text(
            if (googleEngine) "Natural voices from Google's speech engine. They run on the phone, so " +
                "they work offline and use no data."
            else "Install \"Speech Services by Google\" for the six natural voices. Until then the " +
                "phone's own voice is used.",
            color = osdSlate, fontSize = 13.sp
        )
        listOf("Female", "Male").forEach { gender ->
            Text("$gender voices", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            NATURAL_VOICES.filter { it.gender == gender }.forEach { v ->
                val installed = Speaker.available(v.key)
                VoiceRow(
                    title = v.label,
                    sub = if (installed) "Natural ${gender.lowercase(Locale.ROOT)} voice" else "Not downloaded on this phone yet",
                    selected = voiceName == v.key, enabled = installed,
                    onPick = {
                        voiceName = v.key
                        prefs.voiceName = v.key
                    },
                    onTest = { AlertNotifier.preview(ctx, "severe", v.key) }
                )
            }
        }
        VoiceRow(
            title = "Phone default", sub = "Whatever voice the phone uses", selected = voiceName.isBlank(),
            enabled = true,
            onPick = {
                voiceName = ""
                prefs.voiceName = null
            },
            onTest = { AlertNotifier.preview(ctx, "severe", "") }
        )
        // Only worth offering when something is actually missing.
        if (NATURAL_VOICES.any { !Speaker.available(it.key) }) {
            // Google's own engine can fetch the rest itself; anyone else goes to the Play Store.
            GlassOutlinedButton(onClick = {
                val intent = if (googleEngine) {
                    // With the com.google.android.tts engine active, its own voice-data installer
                    // is asked to fetch the missing voices.
                    Intent("android.speech.tts.engine.INSTALL_TTS_DATA").setPackage("com.google.android.tts")
                } else {
                    // With any other engine, the Play Store listing for com.google.android.tts is
                    // opened.
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"))
                }
                try {
                    // NEW_TASK lets the start succeed from a non-Activity context. If nothing
                    // handles the intent, the catch falls back to the store's web page.
                    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {
                    try {
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {
                        // Nothing can open it: the subtitle above already names the engine.
                    }
                }
            }) {
                Text(if (googleEngine) "Download more voices" else "Get Speech Services by Google")
            }
        }
    }
    // Formats to one decimal place in the default locale: 1.0f shows "1.0x", or "1,0x" where a
    // comma is the decimal mark.
    Text("Speed: ${"%.1f".format(voiceRate)}x", color = osdLight)
    // While dragging, only the local state changes. Prefs is written once, on release, and the
    // value always stays between 0.7 and 1.4.
    Slider(
        value = voiceRate, onValueChange = { voiceRate = it }, valueRange = 0.7f..1.4f,
        onValueChangeFinished = { prefs.voiceRate = voiceRate }
    )
    // Hear any tier now, so you know what each one sounds like.
    Text("Hear each alert level", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // These previews pass no voice key, unlike the per-voice previews above, which pass the
        // key of their own voice.
        listOf("watch", "threat", "severe", "extreme").forEach { lv ->
            GlassOutlinedButton(onClick = {
                AlertNotifier.preview(ctx, lv)
            }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(LEVEL_NAMES[lv] ?: lv, fontSize = 12.sp)
            }
        }
    }
}

/*
 * Event handlers and one row composable for a settings screen that chooses alert voices, speech
 * and notification levels, and per-level tones. Each handler first updates a Compose state holder
 * and then writes the same value to Prefs, so the screen and the stored settings change together.
 * Choosing a tone takes two steps: onPickTone stores the level being edited in shared state and
 * launches the system picker, and onRingtonePicked later reads that state to know where to save
 * the result. The small helpers at the top only read or write the value inside a state holder.
 */
// ── helpers ────────────────────────────────────────────────────────

private fun currentIntValue(state: MutableIntState) = state.intValue

private fun voiceKeyValue(state: MutableState<String>) = state.value

private fun currentFloatValue(state: MutableFloatState) = state.floatValue

private fun currentSpeakLevels(state: MutableState<Set<String>>) = state.value

private fun currentNotifyLevels(state: MutableState<Set<String>>) = state.value

private fun toneEnabledValue(state: MutableState<Boolean>) = state.value
private fun setToneEnabledValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun loudOnSilentValue(state: MutableState<Boolean>) = state.value
private fun setLoudOnSilentValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentLevel(state: MutableState<String>) = state.value

private fun setIntCounter(state: MutableIntState, value: Int) { state.intValue = value }
private fun setLevelState(state: MutableState<String>, level: String) { state.value = level }
private fun setNotifyLevelsState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setSpeakLevelsState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setVoiceKey(state: MutableState<String>, key: String) { state.value = key }
private fun setDevAlertsChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDevSpeakChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Sends the development-alerts switch as DevelopmentAlertRow does; error is cleared on success
// and holds the message on failure.
private suspend fun syncDevAlerts(prefs: Prefs, value: Boolean, error: MutableState<String>) {
    error.value = try {
        Api(prefs).setAlertSetting("development", "on", if (value) JSONObject.NULL else false)
        ""
    } catch (e: Exception) {
        e.message ?: "could not save"
    }
}

// ── Ringtone picker ────────────────────────────────────────────────

// Stores the picked tone for the level being edited and bumps the counter
// so the per-level summary re-renders.
private fun onRingtonePicked(
    prefs: Prefs,
    level: MutableState<String>,
    counter: MutableIntState,
    result: ActivityResult
) {
    // On API 33 and up the typed getParcelableExtra overload is used, and older versions fall back
    // to the deprecated untyped one. Either way the result is null when the picker returned no
    // data intent.
    val picked: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
    } else {
        @Suppress("DEPRECATION")
        result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
    }
    // Only a confirmed pick is saved, so cancelling the picker leaves the stored tone as it was. A
    // null pick on OK is passed on as a null URI string.
    if (result.resultCode == Activity.RESULT_OK) {
        // The level comes from the state that onPickTone set, not from the intent, so it must
        // still hold the level that opened the picker.
        prefs.setSoundUri(currentLevel(level), picked?.toString())
        // The counter only moves up, for example from 3 to 4, to show that a new tone was stored.
        setIntCounter(counter, currentIntValue(counter) + 1)
    }
}

private fun onNotifyLevelToggled(
    s: String,
    prefs: Prefs,
    context: Context,
    notifyLevels: MutableState<Set<String>>,
    checked: Boolean
) {
    // Adding a level that is already in the set, or removing one that is not there, leaves the set
    // unchanged.
    setNotifyLevelsState(notifyLevels, if (checked) currentNotifyLevels(notifyLevels) + s else currentNotifyLevels(notifyLevels) - s)
    // The value saved is read back from the state, so it depends on the setter above having
    // already stored the new set.
    prefs.notifyLevels = currentNotifyLevels(notifyLevels)
    // Push registration runs on every toggle, after the new levels have been written to prefs.
    Push.register(context, true)
}

private fun onSpeakLevelToggled(
    s: String,
    prefs: Prefs,
    speakLevels: MutableState<Set<String>>,
    checked: Boolean
) {
    setSpeakLevelsState(speakLevels, if (checked) currentSpeakLevels(speakLevels) + s else currentSpeakLevels(speakLevels) - s)
    prefs.speakLevels = currentSpeakLevels(speakLevels)
}

private fun onToneEnabledChanged(
    prefs: Prefs,
    toneEnabled: MutableState<Boolean>,
    checked: Boolean
) {
    setToneEnabledValue(toneEnabled, checked)
    prefs.toneEnabled = checked
}

// Remembers which level is being edited and opens the system ringtone picker for it.
private fun onPickTone(
    level: String,
    currentUri: String?,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    levelState: MutableState<String>
) {
    // This must run before launch, because the result handler reads this state to decide which
    // level gets the picked tone.
    setLevelState(levelState, level)
    // The picker lists every tone type but hides the silent and default entries.
    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Tone for ${LEVEL_NAMES[level]} alerts")
    // The current tone is preselected only when one is stored for this level.
    if (currentUri != null) {
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
    }
    launcher.launch(intent)
}

private fun onLoudOnSilentChanged(
    prefs: Prefs,
    loudOnSilent: MutableState<Boolean>,
    checked: Boolean
) {
    setLoudOnSilentValue(loudOnSilent, checked)
    prefs.loudOnSilent = checked
}

private fun onVoiceChosen(
    choice: VoiceChoice,
    prefs: Prefs,
    voiceKey: MutableState<String>
) {
    setVoiceKey(voiceKey, choice.key)
    prefs.voiceName = choice.key
}

private fun onVoicePreview(context: Context, choice: VoiceChoice) {
    // The preview always uses the "severe" level together with the chosen voice key.
    AlertNotifier.preview(context, "severe", choice.key)
}

private fun onVoiceCleared(prefs: Prefs, voiceKey: MutableState<String>) {
    // A cleared voice is an empty string in UI state but null in prefs.
    setVoiceKey(voiceKey, "")
    prefs.voiceName = null
}

private fun onVoiceRateChanged(prefs: Prefs, voiceRate: MutableFloatState) {
    // This saves whatever rate the state holds at call time, so the state must already hold the
    // new value.
    prefs.voiceRate = currentFloatValue(voiceRate)
}

@Composable
private fun VoiceRow(
    title: String,
    sub: String,
    selected: Boolean,
    enabled: Boolean,
    onPick: () -> Unit,
    onTest: () -> Unit
) {
    // The border is blue when the row is selected and uses the outline colour otherwise.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = osdDeep),
        border = BorderStroke(1.dp, if (selected) osdBlue else osdOutline)
    ) {
        Row(
            modifier = Modifier.picked(selected).padding(horizontal = 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When enabled is false, both the radio button and the Test button are disabled and
            // the title turns slate.
            RadioButton(selected = selected, onClick = onPick, enabled = enabled)
            // Weight 1f makes the text column take up the spare width, which keeps the Test button
            // at the end of the row.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(title, color = if (enabled) osdInk else osdSlate, fontWeight = FontWeight.SemiBold)
                Text(sub, color = osdSlate, fontSize = 12.sp)
            }
            TextButton(onClick = onTest, enabled = enabled) { Text("Test") }
        }
    }
}

/*
 * Shows one settings row with a Notify and a Speak checkbox for thunderstorm-development alerts,
 * backed by local Prefs and the server through Api. On first composition it fetches the alert
 * types once and copies the server's "on" flag into both state and prefs. Toggling Notify saves to
 * the server in a coroutine and touches prefs only after that call returns, while Speak is stored
 * in prefs alone.
 */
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

/*
 * Builds voice-settings controls: toggle handlers that update on-screen checkbox state and prefs,
 * and an FAA alert row that asks the server once which alert types exist and shows itself only
 * when "faa" is among them. Each handler sets the checkbox state first, so the UI responds before
 * any coroutine runs. Server work runs in a launched coroutine that is handed the error state.
 */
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
    scope.launch { saveFaaAlertNote(prefs, v, error) }
}

/*
 * Shows one alert type's notify settings by fetching the server's alert-types list, finding the
 * entry whose id matches, and copying its on flag and scope into local Compose state. Checkbox and
 * scope changes are sent through Api(prefs).setAlertToggle in the composable's own coroutine
 * scope. Any failure appears in one shared error line at the bottom. Turning the type off can go
 * through a confirmation step before anything is saved.
 */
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
