/*
 * Whether a Places card may be deleted: a site by an admin (the server still asks for the admin
 * password) or by the owner of a private site it may edit; a moving card only when it is one of
 * this account's own phones.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun canDelete(
    movingById: Map<String, JSONObject>,
    siteById: Map<String, JSONObject>,
    prefs: Prefs,
    isAdmin: MutableState<Boolean>,
    id: String,
): Boolean {
    val site = siteById[id]
        ?: return movingById.containsKey(id) && id.startsWith("me-${prefs.username ?: ""}-")
    return isAdmin.value || (site.optBoolean("private") && site.optBoolean("can_edit"))
}
