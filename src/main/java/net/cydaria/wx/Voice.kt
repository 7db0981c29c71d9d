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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay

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
    // Level to file a custom sound against; set just before the picker opens.
    var pickLevel by remember { mutableStateOf("severe") }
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
                Text("Notify", fontSize = 12.sp, color = OsdSlate)
                // The sets are replaced, not changed in place, so the new value triggers
                // recomposition before it is saved. Adding a level that is already present leaves
                // the set as it was.
                Checkbox(checked = level in notifyLevels,
                    onCheckedChange = { on ->
                        notifyLevels = if (on) notifyLevels + level else notifyLevels - level
                        prefs.notifyLevels = notifyLevels
                    })
                Text("Speak", fontSize = 12.sp, color = OsdSlate)
                Checkbox(checked = level in speakLevels,
                    onCheckedChange = { on ->
                        speakLevels = if (on) speakLevels + level else speakLevels - level
                        prefs.speakLevels = speakLevels
                    })
            }
            // Shows the phrase the voice speaks for this level.
            Text("Says: \"${LEVEL_PHRASES[level]}\"", fontSize = 12.sp, color = OsdSlate)
        }
    }
    // The weather row is the only type row that is spoken and on by default. The rows below pass
    // notSpoken = true.
    AlertTypeRow(
        prefs = prefs, key = "weather",
        title = "Weather alerts for my places and phones",
        description = "Severe weather, rain and storms headed for your places and phones (the main " +
            "alerts). On unless you turn it off.",
        notSpoken = false, onByDefault = true
    )
    DevelopmentAlertRow(prefs)
    FaaAlertRow(prefs)
    AlertTypeRow(
        prefs = prefs, key = "aircraft", title = "Aircraft emergencies",
        description = "An aircraft squawking 7700 (emergency), 7600 (radio failure) or 7500 " +
            "(hijack). Not spoken.",
        notSpoken = true
    )
    AlertTypeRow(
        prefs = prefs, key = "ships", title = "Ships in distress",
        description = "AIS distress beacons (search-and-rescue transmitter, man overboard, EPIRB) " +
            "and ships aground. Not spoken.",
        notSpoken = true
    )
    AlertTypeRow(
        prefs = prefs, key = "platforms", title = "Distress near offshore oil & gas platforms",
        description = "A ship's distress beacon within 5 nautical miles of a platform in the Gulf. " +
            "Not spoken.",
        notSpoken = true
    )
Text("Alert tones", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Play a tone before the spoken alert")
            Text("Each level has its own tone, so you can tell them apart before the voice starts.",
                color = OsdSlate, fontSize = 13.sp)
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
                        Text(title, color = OsdSlate, fontSize = 13.sp)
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
                color = OsdSlate, fontSize = 13.sp)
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
            color = OsdSlate, fontSize = 13.sp
        )
        listOf("Female", "Male").forEach { gender ->
            Text("$gender voices", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            NATURAL_VOICES.filter { it.gender == gender }.forEach { v ->
                val installed = Speaker.available(v.key)
                VoiceRow(
                    label = v.label,
                    detail = if (installed) "Natural ${gender.lowercase(Locale.ROOT)} voice" else "Not downloaded on this phone yet",
                    selected = voiceName == v.key, available = installed,
                    onSelect = {
                        voiceName = v.key
                        prefs.voiceName = v.key
                    },
                    onPreview = { AlertNotifier.preview(ctx, "severe", v.key) }
                )
            }
        }
        VoiceRow(
            label = "Phone default", detail = "Whatever voice the phone uses", selected = voiceName.isBlank(),
            available = true,
            onSelect = {
                voiceName = ""
                prefs.voiceName = null
            },
            onPreview = { AlertNotifier.preview(ctx, "severe", "") }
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
    Text("Speed: ${"%.1f".format(voiceRate)}x", color = OsdLight)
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
