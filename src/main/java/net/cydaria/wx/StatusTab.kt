/*
 * The Places tab: the list chips, one card per site and per moving phone of the summary (only the
 * chosen list's), and the add-site form. The cards and their menus only write the state holders
 * kept here; the dialogs those open (edit, radio, delete) act through Api and then call onChanged,
 * which reads the summary again for this tab and pings LiveUpdates so the main screen refreshes its
 * own. A 401 on that read means the session is gone, so the tab signs out (onSignOut, which
 * TabContent makes signOutFromPlaces).
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun StatusTab(prefs: Prefs, summary: JSONObject?, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The summary read after a change here, until the main screen hands in a newer one.
    val fresh = remember(summary) { mutableStateOf<JSONObject?>(null) }
    val onChanged: () -> Unit = {
        LiveUpdates.ping("places")
        scope.launch {
            try {
                fresh.value = Api(prefs).summary()
            } catch (e: ApiException) {
                if (e.code == 401) onSignOut()
            } catch (_: Exception) {
            }
        }
    }
    val isAdmin = remember { mutableStateOf(prefs.role == "admin") }
    val showSwipeTip = remember { mutableStateOf(!prefs.swipeTipSeen) }
    val deleting = remember { mutableStateOf<Pair<String, String>?>(null) }
    val radioInfo = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    val radioEdit = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    var choice by remember { mutableStateOf(prefs.listChoice) }
    // The tip has done its job once a delete has been asked for.
    LaunchedEffect(deleting.value) {
        if (deleting.value != null && showSwipeTip.value) { prefs.swipeTipSeen = true; showSwipeTip.value = false }
    }
    val summary = fresh.value ?: summary ?: run {
        Text("Loading\u2026", Modifier.padding(16.dp), color = osdSlate)
        return
    }
    val sites = objects(summary.optJSONArray("sites"))
    val moving = objects(summary.optJSONArray("moving"))
    val siteById = sites.associateBy { it.optString("id") }
    val movingById = moving.associateBy { it.optString("id") }
    val status = objects(summary.optJSONArray("status")).associateBy { it.optString("id") }
    // (id, name, detail): the phones first, then the sites under their display name with their
    // address.
    val cards = moving.map { Triple(it.optString("id"), it.optString("name"), it.optString("detail")) } +
        sites.map { Triple(it.optString("id"), it.optString("display_name").ifBlank { it.optString("name") }, it.optString("address")) }
    val shown = filterCards(choice, summary, cards)
    val firstDeletable = shown.firstOrNull { canDelete(movingById, siteById, prefs, isAdmin, it.first) }?.first
    val wideCards = LocalConfiguration.current.screenWidthDp >= 600
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).underBars().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ListBar(prefs, summary, choice, { choice = it; prefs.listChoice = it }, onChanged)
        if (shown.isEmpty()) Text("No places in this list.", color = osdSlate)
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StatusTabFlowContent(shown, status, wideCards, firstDeletable, movingById, siteById, prefs, isAdmin,
                showSwipeTip, deleting, radioInfo, radioEdit, editing)(this)
        }
        AddSiteCard(prefs, onChanged)
    }
    editing.value?.let { site ->
        EditSiteDialog(prefs, site, onDone = { editing.value = null; onChanged() }, onCancel = { editing.value = null })
    }
    radioInfo.value?.let { (radio, who) -> RadioInfoDialog(radio, who) { radioInfo.value = null } }
    // Radio changes are saved by the web editor itself, so closing it refreshes the cards.
    radioEdit.value?.let { siteId -> RadioEditDialog(prefs, siteId) { radioEdit.value = null; onChanged() } }
    deleting.value?.let { (id, name) ->
        DeleteSiteDialog(prefs, id, name, phone = siteById[id] == null,
            onDone = { deleting.value = null; onChanged() }, onCancel = { deleting.value = null })
    }
}
