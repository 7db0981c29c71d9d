/*
 * The content StatusTabFlowContent hands to SwipeToDelete for one card: it draws the site's card,
 * StatusTabSiteContent, with the merged level, badge and accent worked out for it.
 */
package net.cydaria.wx

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

internal fun StatusTabSwipeContent(
    accent: Color,
    siteById: Map<String, JSONObject>,
    id: String,
    auto: JSONObject,
    claudeWorse: Boolean,
    claude: JSONObject,
    item: JSONObject?,
    movingById: Map<String, JSONObject>,
    name: String,
    level: String,
    badge: String?,
    detail: String,
    radioInfo: MutableState<Pair<JSONObject, String>?>,
    radioEdit: MutableState<String?>,
    deleting: MutableState<Pair<String, String>?>,
    editing: MutableState<JSONObject?>,
    prefs: Prefs,
    isAdmin: MutableState<Boolean>,
): @Composable () -> Unit = {
    // The claude summary is used only when its level won; no badge is passed on as "".
    StatusTabSiteContent(accent, siteById, id, auto, claudeWorse, claude, item, movingById, name, level,
        badge.orEmpty(), detail, radioInfo, radioEdit, deleting, editing, prefs, isAdmin)()
}
