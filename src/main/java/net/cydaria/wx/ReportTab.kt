/*
 * The report wizard. Step 1 picks what was seen (REPORT_TYPES) or a correction (REPORT_FIX);
 * step 2 where: the device's position or one of the summary's sites, and where the storm came
 * from; step 3 the measurements, notes and an optional photo, then Send hands all of it to
 * submitReport, which posts it, resets the wizard to step 1 and runs onReport. Picking a tile moves
 * on a step, and the step row jumps to any step. Send stays off until a type is picked. Once the
 * server's mPING types have loaded, step 3 also offers to send the report on to mPING as one of them.
 */
package net.cydaria.wx

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps every field of the wizard in remembered state inside ReportTab and hands the holders
 * themselves, not their values, to submitReport, so the send can write back the message, the busy
 * flag and the step. The step row, the tiles and the Next button all write one step counter, and
 * the when block draws one page for each value. Two things arrive later and only fill state that
 * step 3 reads: the mPING type list, from a one-off load, and the photo bytes, from the content
 * picker.
 */
@Composable
fun ReportTab(prefs: Prefs, summary: JSONObject?, onReport: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at 1. ReportSteps, the tiles and the Next button each set it, and any value other
    // than 1 or 2 draws step 3.
    val step = remember { mutableIntStateOf(1) }
    val type = remember { mutableStateOf("") }
    val where = remember { mutableStateOf("") }
    val from = remember { mutableStateOf("") }
    val hail = remember { mutableStateOf("") }
    val wind = remember { mutableStateOf("") }
    val rain = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sendMping = remember { mutableStateOf(false) }
    // Stays empty until the load below finishes, and step 3 hides the mPING switch while it is
    // empty.
    val mpingTypes = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val mpingType = remember { mutableStateOf("") }
    // Loaded once; the first type is picked to start with. On failure the list stays empty and the
    // switch is not shown.
    LaunchedEffect(Unit) {
        mpingTypes.value = try { Api(prefs).mpingTypes() } catch (e: Exception) { emptyList() }
        // Fills mpingType only while it is blank, so a choice the user already made is kept. For
        // example, a list whose first pair is ("2", "Hail") starts the choice at "2".
        if (mpingType.value.isBlank()) mpingType.value = mpingTypes.value.firstOrNull()?.first ?: ""
    }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    val photoPng = remember { mutableStateOf(false) }
    // GetContent hands back a null uri when the picker is dismissed, which leaves the current
    // photo as it was.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                // Reads the whole image into memory. A null stream sets photo to null.
                photo.value = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                // Any other or unknown MIME type leaves photoPng false.
                photoPng.value = ctx.contentResolver.getType(uri) == "image/png"
            } catch (e: Exception) {
                msg.value = "Couldn't read the photo: ${e.message ?: "error"}"
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tapping a step jumps straight to it, even past steps that are not filled in yet.
        ReportSteps(step.intValue) { step.intValue = it }
        if (msg.value.isNotBlank()) Text(msg.value, color = osdSlate, fontSize = 14.sp)
        when (step.intValue) {
            1 -> {
                Text("What did you see?", fontWeight = FontWeight.Bold)
                // A tile both records the type and moves on to step 2, so step 1 has no Next
                // button.
                EventTiles(REPORT_TYPES, type.value) { type.value = it; step.intValue = 2 }
                Text("Or tell us we were wrong", fontWeight = FontWeight.Bold)
                // REPORT_FIX entries are (id, label, note) triples. The id goes into the same type
                // state as REPORT_TYPES, so a correction replaces any event picked above.
                EventTiles(
                    REPORT_FIX.map { it.first }, type.value,
                    labels = REPORT_FIX.associate { it.first to it.second },
                    notes = REPORT_FIX.associate { it.first to it.third },
                ) { type.value = it; step.intValue = 2 }
            }
            2 -> {
                Text("Where?", fontWeight = FontWeight.Bold)
                // "" stands for the device's own position; the others are site ids.
                val sites = summary?.optJSONArray("sites").objects()
                // The device's position always comes first, so it is offered even when the summary
                // has no sites.
                EventTiles(
                    listOf("") + sites.map { it.optString("id") }, where.value,
                    labels = mapOf("" to "Where I am") +
                        sites.associate { it.optString("id") to it.optString("display_name").ifBlank { it.optString("name") } },
                ) { where.value = it; step.intValue = 3 }
                ReportField("Storm came from (optional)", from)
                // Moves on without a tile, so where keeps its value, which is "" (the device's
                // position) on a first visit.
                Button(onClick = { step.intValue = 3 }) { Text("Next") }
            }
            else -> {
                // An empty label shows the hint instead, for example after jumping here through
                // the step row with no type picked.
                Text(reportLabel(type.value).ifBlank { "Pick what you saw in step 1" }, fontWeight = FontWeight.Bold)
                ReportField("Hail size (inches)", hail, KeyboardType.Decimal)
                ReportField("Wind (mph)", wind, KeyboardType.Decimal)
                ReportField("Rain (inches)", rain, KeyboardType.Decimal)
                ReportField("Notes", notes)
                GlassOutlinedButton(onClick = { pickPhoto.launch("image/*") }) {
                    Text(if (photo.value == null) "Add a photo" else "Change photo")
                }
                // Clears only the bytes. photoPng keeps its old value until the next pick.
                if (photo.value != null) TextButton(onClick = { photo.value = null }) { Text("Remove photo") }
                if (mpingTypes.value.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Also send to mPING", Modifier.weight(1f))
                        Switch(checked = sendMping.value, onCheckedChange = { sendMping.value = it })
                    }
                    // mpingType keeps its value while the switch is off.
                    if (sendMping.value) Choice("mPING report type", mpingTypes.value, mpingType.value, { mpingType.value = it })
                }
                Button(
                    onClick = {
                        busy.value = true
                        msg.value = "Sending…"
                        scope.launch {
                            // The holders are passed as they are, so submitReport can update msg,
                            // busy and step after the post.
                            submitReport(ctx, prefs, onReport, type, where, msg, busy, from, hail, wind, rain, notes,
                                sendMping, mpingTypes, mpingType, photo, photoPng, step)
                        }
                    },
                    enabled = type.value.isNotBlank() && !busy.value,
                ) { Text("Send report") }
            }
        }
    }
}

@Composable
private fun ReportField(label: String, value: MutableState<String>, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value.value, { value.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), singleLine = keyboard != KeyboardType.Text,
    )
}
