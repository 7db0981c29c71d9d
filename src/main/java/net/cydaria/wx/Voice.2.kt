/*
 * Event handlers and one row composable for a settings screen that chooses alert voices, speech
 * and notification levels, and per-level tones. Each handler first updates a Compose state holder
 * and then writes the same value to Prefs, so the screen and the stored settings change together.
 * Choosing a tone takes two steps: onPickTone stores the level being edited in shared state and
 * launches the system picker, and onRingtonePicked later reads that state to know where to save
 * the result. The small helpers at the top only read or write the value inside a state holder.
 */
package net.cydaria.wx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
