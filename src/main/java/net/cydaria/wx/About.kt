/*
 * Builds the settings About section in Compose and a dialog that explains background location use.
 * AboutSection starts with no data, fetches the about JSON once, and renders each entry as an
 * AboutRow, or a built-in list when that data is missing. AboutRow decides from its enabled flag
 * and link whether a row is tappable, dimmed or marked disabled for accessibility.
 * BackgroundLocationDisclosure holds no state and leaves every outcome to the caller's callbacks.
 */
package net.cydaria.wx

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import org.json.JSONObject

/**
 * About section: the version line plus the items the endpoint returns.
 * Items with an https or mailto url are tappable; the rest are shown
 * disabled. When the endpoint is unavailable the section falls back to a
 * static list (same copy, no urls, "Coming soon") rather than erroring.
 */
@Composable
fun AboutSection(prefs: Prefs) {
    // Read here so the row click lambdas can pass it to openUrl later.
    val context = LocalContext.current
    // Starts as null, so the fallback list is drawn first and replaced when the fetch finishes.
    var about by remember { mutableStateOf<JSONObject?>(null) }
    // The Unit key runs the fetch once while the section stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure becomes null, which keeps the fallback list on screen instead of surfacing
        // an error.
        about = try {
            Api(prefs).about()
        } catch (e: Exception) {
            null
        }
    }

    Text("Version, support, legal", color = osdSlate, fontSize = 14.sp)
    // Enabled but given no link, so the row is drawn at full opacity and in monospace yet never
    // becomes clickable.
    AboutRow(
        icon = "info",
        title = "App version",
        sub = "Stormbell 1.0.88-alpha (build 88) · revision 7caa30c",
        enabled = true,
        link = null,
        mono = true,
    ) {}

    // optJSONArray gives null both when the key is absent and when it is not an array, and either
    // case leads to the fallback branch.
    val items = about?.optJSONArray("items")
    // Keyed on which list is drawn: both branches would otherwise share one group, and the server's
    // rows would keep the fallback rows' slots and text.
    key(items != null) { if (items != null) {
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // optBoolean defaults to false, so an entry needs an explicit true and a non-null url
            // to be linked; a JSON null url counts as missing.
            val linked = item.optBoolean("enabled") && !item.isNull("url")
            val url = if (linked) item.optString("url") else null
            val icon = item.optString("icon")
            val title = item.optString("title")
            val sub = item.optString("subtitle")
            AboutRow(
                icon = icon,
                title = title,
                sub = sub,
                enabled = url != null && (url.startsWith("https://") || url.startsWith("mailto:")),
                link = url,
            ) { if (url != null) openUrl(context, url) }
        }
    } else {
        // Only the first two parts of each triple are used, and every fallback row is disabled
        // with the same subtitle.
        for ((icon, title) in ABOUT_FALLBACK) {
            AboutRow(icon, title, "Coming soon", false, null) {}
        }
    } }
    // Taken from the device clock each time the section composes.
    val year = Calendar.getInstance().get(Calendar.YEAR)
    // optString yields an empty string for a missing key, and ifBlank turns empty or whitespace
    // into null so the built-in name is used.
    val company = (about?.optString("company")?.ifBlank { null }) ?: "Bluefield Systems"
    Text(
        "© $year $company",
        color = osdSlate,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

// Text glyphs for the icon names the endpoint sends.
private val ABOUT_ICONS = mapOf(
    "globe" to "◎",
    "help" to "?",
    "mail" to "✉",
    "pin" to "⌖",
    "shield" to "⛨",
    "doc" to "§",
    "delete" to "✕",
    "heart" to "♡",
    "list" to "≡",
    "info" to "ⓘ",
)

// Shown when the endpoint gives no items: icon, title, description.
private val ABOUT_FALLBACK = listOf(
    Triple("globe", "Stormbell website", "News, help and downloads"),
    Triple("help", "Help and FAQ", "How alerts, the radar and Alerts where I am work"),
    Triple("mail", "Contact support", "Questions or problems with the app"),
    Triple(
        "pin",
        "How Stormbell uses your location",
        "Alerts where I am, background location and what is kept",
    ),
    Triple("shield", "Privacy policy", "What we collect and how it is used"),
    Triple("doc", "Terms of service", "The rules for using the app"),
    Triple("delete", "Delete my account", "Ask to remove your account and its data"),
    Triple(
        "heart",
        "Data sources and acknowledgments",
        "NWS, NOAA, USGS, TxDOT and the others behind the map",
    ),
    Triple("list", "Open source licenses", "Software this app is built with"),
)

/**
 * Draws one rounded card; it is tappable only when enabled and given a link, and when disabled it
 * is faded to 45% opacity and marked disabled in semantics.
 */
@Composable
private fun AboutRow(
    icon: String,
    title: String,
    sub: String,
    enabled: Boolean,
    link: String?,
    mono: Boolean = false,
    onClick: () -> Unit,
) {
    val clickable = enabled && link != null
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .then(if (clickable) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .semantics { if (!enabled) disabled() }
            .alpha(if (enabled) 1f else 0.45f),
        color = osdDeep,
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon names not in the map, including an empty one, fall back to a bullet.
            Text(
                ABOUT_ICONS[icon] ?: "•",
                color = osdLight,
                fontSize = 20.sp,
                modifier = Modifier.width(32.dp),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = osdInk, fontSize = 16.sp)
                Text(
                    sub,
                    color = osdSlate,
                    fontSize = 13.sp,
                    fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
                )
            }
            // Being clickable implies link is non-null, which is what lets the next lines use !!.
            if (clickable) {
                // Mail links get a chevron, other links an external arrow.
                Text(
                    if (link!!.startsWith("mailto:")) "›" else "↗",
                    color = osdSlate,
                    fontSize = 18.sp,
                )
            }
        }
    }
}

/**
 * Tapping outside the dialog and pressing "Not now" both call onDismiss, and the dialog never
 * closes itself, so the caller must remove it after either callback.
 */
@Composable
fun BackgroundLocationDisclosure(onContinue: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Location in the background") },
        text = {
            Text(
                "This app collects location data to enable alert filtering for your area, " +
                    "marine check-in verification, and traffic data collection, even when the " +
                    "app is closed or not in use. Background location is active while any enabled " +
                    "feature needs it, and can be turned off any time in Settings."
            )
        },
        confirmButton = { Button(onClick = onContinue) { Text("Continue") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
    )
}
