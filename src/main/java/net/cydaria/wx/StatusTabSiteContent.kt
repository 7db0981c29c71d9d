/*
 * Renders one site's status card as a Compose column. The header holds the name, address and level
 * pill, followed by badges and contact, a row of distance, motion and arrival facts, the summary,
 * any recent level change, a coverage note, the check time, links, and action buttons. Data comes
 * from JSON objects: the site record looked up by id in siteById (or movingById), the auto check
 * result, the claude result and the optional status st. Buttons never act themselves; they write
 * into the MutableState holders passed in, which the caller observes.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Every input is a constructor field, so the card is drawn by calling the instance inside
 * composition.
 */
internal class StatusTabSiteContent(
    private val color: Color,
    private val siteById: Map<String, JSONObject>,
    private val id: String,
    private val auto: JSONObject,
    private val useClaude: Boolean,
    private val claude: JSONObject,
    private val st: JSONObject?,
    private val movingById: Map<String, JSONObject>,
    private val name: String,
    private val level: String,
    private val badge: String,
    private val addr: String,
    private val radioInfo: MutableState<Pair<JSONObject, String>?>,
    private val radioEdit: MutableState<String?>,
    private val deleting: MutableState<Pair<String, String>?>,
    private val editing: MutableState<JSONObject?>,
    private val prefs: Prefs,
    private val isAdmin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().panel(
            color,
        ).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            val siteRecord = siteById[id]
            // The site's own radio info, else the one from the status
            val radio = siteRecord?.optJSONObject("radio")
                ?: (if (st != null) st.optJSONObject("radio") else null)
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier
                    ) {
                        Text(
                            text = name,
                            modifier = Modifier.weight(1f, false),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        if (radio != null) {
                            val calls = radio.optJSONArray("calls")
                            // A missing calls array counts as length 0, so the walkie button shows
                            // only when at least one call exists. Clicking it stores the chosen
                            // radio object paired with the card name.
                            if ((calls?.length() ?: 0) > 0) WalkieButton(onClick = {
                                radioInfo.value = radio to name
                            })
                        }
                    }
                    // optBoolean yields false when the key is absent, so the suffix appears only
                    // for records explicitly flagged private.
                    val addressLine = addr + (if (siteRecord?.optBoolean("private") == true) "  ·  only me" else "")
                    Text(
                        text = addressLine,
                        color = osdSlate,
                        fontSize = 13.sp
                    )
                }
                val hazard = auto.optString("hazard")
                // The pill's second argument is the badge for "nearby". Otherwise it is the hazard
                // text, but only when useClaude is false, the level is not "clear", and hazard is
                // non-blank and not the literal text "null". In every other case it is null.
                LevelPill(level, if (level == "nearby") badge else (if (!useClaude && level !in setOf("clear", "nearby") && !hazard.isBlank() && hazard != "null") hazard else null))
            }
            // Badges and the contact line need a real site record, so moving-only cards skip them.
            if (siteById[id] != null) {
                SiteBadges(siteById[id]!!)
                ContactLine(siteById[id]!!)
            }
            val raining = auto.optBoolean("raining_now")
            // Rain overrides distance. The distance is truncated, not rounded, so 3.8 shows as "3
            // mi". A missing or null value shows "—".
            val nearest = if (raining) "Raining now" else (if (auto.has("distance_mi") &&
                !auto.isNull("distance_mi")
            ) "${auto.optDouble("distance_mi").toInt()} mi" else "—")
            val arrives = if (auto.has("eta_min") &&
                !auto.isNull("eta_min")
            ) {
                val eta = auto.optInt("eta_min")
                // For example, 0 or negative gives "Now", 45 gives "45 min" and 125 gives "2 h 5
                // min". For 120 the formatted "2 h 0 min" fails the takeIf check, so "2 h" is
                // used. The has/isNull guard keeps a missing eta from reading as 0 and showing
                // "Now".
                if (eta <= 0) "Now" else (if (eta < 60) "$eta min" else "${eta / 60} h ${eta % 60}\u0020min".takeIf { it.substringAfter("h ") != "0\u0020min" } ?: "${eta / 60} h")
            } else "—"
            val motion = auto.optString("motion")
            // A blank motion or the literal text "null" is shown as a dash.
            val moving = if (motion.isBlank() || motion == "null") "—" else motion
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each fact gets equal weight, so the three columns split the row width evenly.
                Fact(if (raining) "At the site" else "Nearest", nearest, Modifier.weight(1f))
                Fact("Moving", moving, Modifier.weight(1f))
                Fact("Arrives", arrives, Modifier.weight(1f))
            }
            // The claude summary is used only when enabled and non-blank. The default text applies
            // only when auto has no summary key at all; a present but empty value stays empty.
            val summary: String = (if (useClaude) claude.optString("summary") else "")
                .ifBlank { auto.optString("summary", "Waiting for the first check.") }
            Text(text = summary, fontSize = 15.sp)
            // The change line appears only when st has a change object whose "at" time passes
            // isRecent with 720.
            val change = st?.optJSONObject("change")?.takeIf { isRecent(it.optString("at"), 720) }
            // Level codes are mapped through LEVEL_NAMES, and unknown codes are shown raw.
            if (change != null) Text(
                text = "Changed from ${LEVEL_NAMES[change.optString("from")] ?: change.optString("from")
                } to ${LEVEL_NAMES[change.optString("to")] ?: change.optString("to")
                } at ${fmtTime(change.optString("at"))}: ${change.optString("why")}",
                color = osdLight,
                fontSize = 13.sp
            )
            // A blank value or the literal text "null" means no coverage note is shown.
            val coveredBy = auto.optString("covered_by")
                .takeUnless { it.isNullOrBlank() || it == "null" }
            if (coveredBy != null) Text(
                text = "You're at $coveredBy, so alerts come from $coveredBy (no duplicate alerts for this phone).",
                color = osdSlate, fontSize = 12.sp,
            )
            // The check time comes from auto, falling back to claude's checked_at when auto's is
            // blank.
            Text(
                text = "Checked ${fmtTime(
                    auto.optString("checked_at")
                        .ifBlank { claude.optString("checked_at") })
                }",
                color = osdSlate,
                fontSize = 12.sp
            )
            // optDouble returns NaN for a missing coordinate, so NaN is turned into null before
            // SiteLinks receives it.
            SiteLinks((siteById[id] ?: movingById[id])?.optJSONObject("links"), name, st?.optDouble("lat")?.takeIf { !it.isNaN() }, st?.optDouble("lon")?.takeIf { !it.isNaN() })
            // Moving-only card with no matching site
            if (movingById[id] != null && siteById[id] == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
                    // An empty string, rather than null, marks the radio editor as open with no
                    // existing value.
                    GlassOutlinedButton(onClick = {
                        radioEdit.value = ""
                    }) { Text("Radio") }
                    // The id and name are stored so the caller can confirm which card to remove.
                    GlassOutlinedButton(onClick = {
                        deleting.value = Pair(
                            id,
                            name
                        )
                    }, modifier = Modifier.semantics {contentDescription = "Remove the card for ${name}"}) { Text("Remove") }
                }
            }
            // ── Edit menu for sites that can be edited ──
            siteById[id]?.takeIf { it.optBoolean("can_edit") }?.let { mine ->
                val menu = remember { mutableStateOf(false) }
                // The menu's open flag is remembered per card and is shown only for site records
                // with can_edit set.
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                    GlassOutlinedButton(onClick = {
                        menu.value = true
                    }, modifier = Modifier.semantics {contentDescription = "More actions for ${name}"}) { Text("\u22ee") }
                    // The menu state is passed to StatusTabMenuItems along with the shared state
                    // holders, so it can close the menu and trigger the same edit, radio and delete
                    // flows.
                    DropdownMenu(expanded = menu.value, onDismissRequest = {
                        menu.value = false
                    }) { StatusTabMenuItems(mine, id, name, menu, editing, radioEdit, movingById, siteById, prefs, isAdmin, deleting)(this) }
                }
            }
        }
    }
}
