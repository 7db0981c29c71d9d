/*
 * The content StatusTabFlowContent hands to SwipeToDelete for one card: it draws the site's card,
 * StatusTabSiteContent, with the merged level, badge and accent worked out for it.
 */
package net.cydaria.wx

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

internal class StatusTabSwipeContent(
    private val accent: Color,
    private val siteById: Map<String, JSONObject>,
    private val id: String,
    private val auto: JSONObject,
    private val claudeWorse: Boolean,
    private val claude: JSONObject,
    private val item: JSONObject?,
    private val movingById: Map<String, JSONObject>,
    private val name: String,
    private val level: String,
    private val badge: String?,
    private val detail: String,
    private val radioInfo: MutableState<Pair<JSONObject, String>?>,
    private val radioEdit: MutableState<String?>,
    private val deleting: MutableState<Pair<String, String>?>,
    private val editing: MutableState<JSONObject?>,
    private val prefs: Prefs,
    private val isAdmin: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The claude summary is used only when its level won; no badge is passed on as "".
        StatusTabSiteContent(accent.value, siteById, id, auto, claudeWorse, claude, item, movingById, name, level,
            badge.orEmpty(), detail, radioInfo, radioEdit, deleting, editing, prefs, isAdmin)()
    }
}
