/*
 * Draws a walkie-talkie icon button, shows read-only radio details from a JSON object, hosts the
 * server's radio editor in a WebView, and collects optional radio fields for a new site.
 * RadioInfoDialog reads the "calls" and "freqs" arrays through objects and formats each frequency
 * with freqLine. It offers a call-sign link only when that link matches QRZ_RE. RadioSection and
 * RadioEditDialog both go through RadioWeb, which keeps one WebView per composition and reloads
 * only when its path changes. NewSiteRadioFields writes straight into the NewSiteRadio it is
 * given, so the caller owns that state.
 */
package net.cydaria.wx

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ============================================================
// HAM / GMRS radio. The walkie button opens the radio details
// (call signs with linked QRZ pages, frequencies, tones). Editing
// loads the server's web radio editor in a WebView.
// ============================================================

// Only QRZ call-sign pages are opened from the details dialog.
private val QRZ_RE = Regex("^https://www\\.qrz\\.com/db/[A-Z0-9/]+$")

/**
 * Every coordinate in the icon is a fraction of the canvas size, so the drawing scales with the
 * 22dp canvas and is drawn in osdLight.
 */
@Composable
fun WalkieButton(onClick: () -> Unit) {
    val c = osdLight
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(36.dp).semantics { contentDescription = "Radio call signs and frequencies" },
    ) {
        Canvas(Modifier.size(22.dp)) {
            val w = size.width; val h = size.height
            val stroke = w * 0.09f
            // The antenna starts at the top edge of the body, 36% across, and runs up to 2% of the
            // height, so it sits left of centre.
            val ant = Offset(w * 0.36f, h * 0.30f)
            drawLine(c, ant, Offset(ant.x, h * 0.02f), stroke, StrokeCap.Round)   // antenna
            // The body spans 22% to 78% of the width and 30% to 98% of the height.
            drawRoundRect(
                c, topLeft = Offset(w * 0.22f, h * 0.30f),
                size = Size(w * 0.56f, h * 0.68f),
                cornerRadius = CornerRadius(w * 0.08f),
                style = Stroke(stroke),
            )
            // Three grille bars at 48%, 62% and 76% of the height run from 36% to 64% of the
            // width, drawn at 80% of the body stroke.
            for (fy in listOf(0.48f, 0.62f, 0.76f)) {                             // speaker grille
                drawLine(c, Offset(w * 0.36f, h * fy), Offset(w * 0.64f, h * fy), stroke * 0.8f, StrokeCap.Round)
            }
        }
    }
}

/**
 * Returns null when the key is absent or JSON null, so callers can drop that part. Locale.US
 * always gives a dot decimal with four places, e.g. 146.52 becomes "146.5200".
 */
private fun freqLineMhz(f: JSONObject, key: String): String? =
    if (f.has(key) && !f.isNull(key)) "%.4f".format(Locale.US, f.optDouble(key)) else null

fun freqLine(f: JSONObject): String {
    val rx = freqLineMhz(f, "rx")
    // TX is dropped when its formatted text equals RX, so a simplex channel shows one number.
    // Comparing after formatting makes 146.52 and 146.520 count as equal.
    val tx = freqLineMhz(f, "tx")?.takeIf { it != rx }
    // listOfNotNull skips missing RX or TX, and a blank or absent tone is left out.
    val parts = listOfNotNull(
        rx?.let { "RX $it" },
        tx?.let { "TX $it" },
        f.optString("tone").takeIf { it.isNotBlank() }?.let { "tone $it" },
    )
    val lab = f.optString("label").let { if (it.isBlank()) null else it }
    // Any service other than "gmrs", including a missing one, gets the HAM prefix. For example,
    // {service:"gmrs", rx:462.55, tx:467.55, tone:"141.3", label:"Base"} gives "GMRS RX 462.5500 ·
    // TX 467.5500 · tone 141.3 (Base)". With no parts and no label the result is just "HAM ".
    return (if (f.optString("service") == "gmrs") "GMRS " else "HAM ") +
        parts.joinToString(" · ") + (lab?.let { " ($it)" } ?: "")
}

@Composable
fun RadioInfoDialog(radio: JSONObject, who: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text(who) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One row per call-sign entry; a missing "calls" array renders no rows.
                for (c in objects(radio.optJSONArray("calls"))) {
                    val qrz = c.optString("qrz")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            c.optString("service") + "  " + c.optString("call"),
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // The QRZ button appears only on a full regex match. A missing qrz reads
                        // as an empty string, which never matches, so no button is shown.
                        if (QRZ_RE.matches(qrz)) {
                            TextButton(onClick = { openUrl(ctx, qrz) }) { Text("QRZ") }
                        }
                    }
                }
                // With no "freqs" array or an empty one, a muted note replaces the heading and
                // list.
                val fr = objects(radio.optJSONArray("freqs"))
                if (fr.isNotEmpty()) {
                    Text("Frequencies", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                    for (f in fr) Text(freqLine(f), fontSize = 14.sp)
                } else {
                    Text("Frequencies not shown", color = osdSlate, fontSize = 13.sp)
                }
            }
        },
    )
}

// ============================================================
// Radio editing is hosted by the server's web page in a WebView
// the app embeds.
//
//   /?embed=radio#settings/radio              -> "My Radio"
// ============================================================

/** Shared web host for the radio editor. Builds a serverWebView once,
 *  runs its lifecycle, and loads [path] on the server whenever the
 *  path changes. */
@Composable
internal fun RadioWeb(prefs: Prefs, path: String, modifier: Modifier) {
    val ctx = LocalContext.current
    // remember keeps one WebView across recompositions, so page state and the lifecycle hookup
    // stay with the same instance.
    val web = remember { serverWebView(ctx, prefs) }
    WebLifecycle(web)
    LaunchedEffect(path) {
        web.loadUrl(prefs.server.trimEnd('/') + path)
    }
    // The factory hands over the remembered instance instead of building a new view.
    AndroidView(factory = { web }, modifier = modifier)
}

/** "My Radio" — the web's profile radio section, embedded full width. */
@Composable
fun RadioSection(prefs: Prefs) =
    RadioWeb(prefs, "/?embed=radio#settings/radio",
        Modifier.fillMaxWidth().height(760.dp))

/** The per-site Radio button opens the web radio editor in a native
 *  dialog overlay. */
@Composable
fun RadioEditDialog(prefs: Prefs, siteId: String, onClose: () -> Unit) {
    // Turning off the platform default width lets the Surface fill 96% of the width and 90% of the
    // height.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.9f),
            shape = RoundedCornerShape(if (LocalPalette.current.glass) 28.dp else 8.dp),
            color = LocalPalette.current.sheet,
        ) {
            // RadioEditDialogContent draws the title row and the web editor, and opens "My Radio"
            // when siteId is blank (the Radio button of a moving card).
            RadioEditDialogContent(prefs, siteId, onClose)
        }
    }
}

/** Optional radio details entered while creating a new site. */
@Composable
fun NewSiteRadioFields(r: NewSiteRadio) {
    // Each field reads from r and writes edits back to r on change, with no local copy, so r must
    // be observable state for the UI to update.
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, osdSlate.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Radio at this location (optional)", fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth().picked(r.ham), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(r.ham, { r.ham = it })
            Text("Licensed HAM (amateur radio)")
        }
        // The call-sign field is shown only while the box is checked. Unchecking hides it but
        // leaves r.hamCall as it was.
        if (r.ham) {
            // Input is upper-cased with Locale.ROOT and cut to 12 characters; the GMRS field below
            // is cut to 8.
            OutlinedTextField(
                r.hamCall, { r.hamCall = it.uppercase(Locale.ROOT).take(12) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("HAM call sign") },
                singleLine = true,
            )
        }
        Row(Modifier.fillMaxWidth().picked(r.gmrs), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(r.gmrs, { r.gmrs = it })
            Text("Licensed GMRS")
        }
        if (r.gmrs) {
            OutlinedTextField(
                r.gmrsCall, { r.gmrsCall = it.uppercase(Locale.ROOT).take(8) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("GMRS call sign") },
                singleLine = true,
            )
        }
        // Frequency and visibility fields appear only when at least one license is checked. The
        // hint says HAM whenever ham is checked, even if GMRS is checked too.
        if (r.ham || r.gmrs) {
            Text(
                "Frequency you're on (MHz, " + (if (r.ham) "HAM" else "GMRS") +
                    "). Add more later with the site's Radio button.",
                color = osdSlate, fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // RX and TX are cut to 10 characters and tone to 12. Nothing here checks that they
                // are numbers, so the text is stored as typed.
                OutlinedTextField(
                    r.rx, { r.rx = it.take(10) },
                    modifier = Modifier.weight(1f),
                    label = { Text("RX") },
                    singleLine = true,
                )
                OutlinedTextField(
                    r.tx, { r.tx = it.take(10) },
                    modifier = Modifier.weight(1f),
                    label = { Text("TX") },
                    singleLine = true,
                )
                OutlinedTextField(
                    r.tone, { r.tone = it.take(12) },
                    modifier = Modifier.weight(0.8f),
                    label = { Text("Tone") },
                    singleLine = true,
                )
            }
            // The three visibility flags are stored on r and are shown only while a license box is
            // checked.
            Row(Modifier.fillMaxWidth().picked(r.showFreqs), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(r.showFreqs, { r.showFreqs = it })
                Text("Show frequencies with the location and call sign")
            }
            Row(Modifier.fillMaxWidth().picked(r.onMap), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(r.onMap, { r.onMap = it })
                Text("Show on the map to other users")
            }
            Row(Modifier.fillMaxWidth().picked(r.byCall), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(r.byCall, { r.byCall = it })
                Text("Show my call sign instead of the name")
            }
        }
    }
}
