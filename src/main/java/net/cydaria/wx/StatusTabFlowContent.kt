/*
 * Lays out one card per (id, name, detail) triple in a flow row, keeping the order of cards. For
 * each card it merges the automatic and claude assessments from status into a shown level, badge
 * and accent colour. It then wraps the card in SwipeToDelete, whose action stores the site in
 * deleting.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class StatusTabFlowContent(
    private val cards: List<Triple<String, String, String>>,
    private val status: Map<String, JSONObject>,
    private val wideCards: Boolean,
    private val firstDeletable: String?,
    private val movingById: Map<String, JSONObject>,
    private val siteById: Map<String, JSONObject>,
    private val prefs: Prefs,
    private val isAdmin: MutableState<Boolean>,
    private val showSwipeTip: MutableState<Boolean>,
    private val deleting: MutableState<Pair<String, String>?>,
    private val radioInfo: MutableState<Pair<JSONObject, String>?>,
    private val radioEdit: MutableState<String?>,
    private val editing: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for ((id, name, detail) in cards) {
            val item = status[id]
            // A missing status entry or auto object becomes an empty JSONObject, so the defaults
            // apply: level "clear" and no badge.
            val auto = item?.optJSONObject("auto") ?: JSONObject()
            var claude = item?.optJSONObject("claude") ?: JSONObject()
            // A stale claude assessment is ignored
            if (!claude.optString("updated_at").isRecent(70)) {
                // An empty object makes claudeLevel fall back to "clear".
                claude = JSONObject()
            }
            var level = auto.optString("level", "clear")
            val claudeLevel = claude.optString("level", "clear")
            // Compares positions in LEVELS. A level not in LEVELS gets -1, so an unknown claude
            // level never outranks the auto level. Example: claude at index 3 against auto at
            // index 1 gives true.
            val claudeWorse = LEVELS.indexOf(claudeLevel) > LEVELS.indexOf(level)
            // Treats blank text and the literal text "null" as no badge.
            var badge = auto.optString("badge").let { if (it.isBlank() || it == "null") null else it }
            if (claudeWorse) {
                level = claudeLevel
            }
            // A clear site with a badge is shown as nearby
            if (level == "clear" && badge != null) {
                // Runs after the claude override, so it only applies when the merged level is
                // still clear.
                level = "nearby"
            }
            // Levels missing from levelColors use osdSlate.
            val accent = levelColors[level] ?: osdSlate
            // In wide mode, two cards at 0.485 width take 0.97 of a row, so two fit side by side
            // with a gap.
            val cardMod = Modifier.fillMaxWidth(if (wideCards) 0.485f else 1f)
            Box(modifier = cardMod, contentAlignment = Alignment.TopStart) {
                val canDeleteNow = canDelete(movingById, siteById, prefs, isAdmin, id)
                // The swipe tip shows on only one card, the one whose id equals firstDeletable.
                val showTip = showSwipeTip.value && id == firstDeletable
                val onDelete: () -> Unit = remember(id, name) { { deleting.value = Pair(id, name) } }
                SwipeToDelete(canDeleteNow, showTip, onDelete, StatusTabSwipeContent(accent, siteById, id, auto, claudeWorse, claude, item, movingById, name, level, badge, detail, radioInfo, radioEdit, deleting, editing, prefs, isAdmin))
            }
        }
    }
}
