/*
 * The signed-in screen. It owns the state that MainScreenContent and TabContent share, runs
 * mainScreenCollect (periodic refresh and live updates) for as long as it is shown, and after each
 * refresh runs mainScreenCheck for the update banner and the verify question. Bottom-bar picks go
 * through pickTab: "Interactive" returns to the last map-led destination, or opens InteractiveMenu
 * when one is already shown. Over the content it places the update dialog, the verify dialog and
 * the tour.
 */
package net.cydaria.wx

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Places on alert in a summary: status entries whose automatic level is not "clear". */
internal fun alertCount(summary: JSONObject?): Int =
    objects(summary?.optJSONArray("status")).count { it.optJSONObject("auto")?.optString("level", "clear") != "clear" }

@Composable
fun MainScreen(prefs: Prefs, onSignedOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tabs = NAV_TABS
    val tab = rememberSaveable { mutableIntStateOf(tabs.indexOf("Places")) }
    val lastInteractive = rememberSaveable { mutableStateOf("Map") }
    val summary = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>("") }
    val updatedAt = remember { mutableLongStateOf(0L) }
    val isAdmin = remember { mutableStateOf(prefs.role == "admin") }
    val refreshing = remember { mutableStateOf(false) }
    val paceText = remember { mutableStateOf("") }
    val alertsBlocked = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    val reconnecting = remember { mutableStateOf(false) }
    val showOffline = remember { mutableStateOf(false) }
    val interactiveMenu = remember { mutableStateOf(false) }
    val openSection = remember { mutableStateOf<String?>(null) }
    val barsH = remember { mutableStateOf(0.dp) }
    val newer = remember { mutableStateOf<JSONObject?>(null) }
    val verifyQ = remember { mutableStateOf<JSONObject?>(null) }

    LaunchedEffect(Unit) {
        mainScreenCollect(ctx, alertsBlocked, prefs, onSignedOut, summary, error, updatedAt, isAdmin,
            paceText, reconnecting, offline, showOffline, refreshing)
    }
    LaunchedEffect(updatedAt.longValue) { if (updatedAt.longValue > 0) mainScreenCheck(prefs, ctx, newer, verifyQ) }
    // The server keeps the account's tour record (tourSeen) in its own record, "me".
    LaunchedEffect(summary.value) { if (summary.value?.optJSONObject("me")?.has("tour") == false) Tour.show.value = true }

    val selected = tabs[tab.intValue]
    val pickTab: (String) -> Unit = { t ->
        if (t == "Interactive") {
            if (selected in INTERACTIVE) interactiveMenu.value = !interactiveMenu.value
            else tab.intValue = tabs.indexOf(lastInteractive.value)
        } else {
            interactiveMenu.value = false
            if (t in INTERACTIVE) lastInteractive.value = t
            tabs.indexOf(t).let { if (it >= 0) tab.intValue = it }
        }
    }
    val content = remember(scope, prefs, ctx, onSignedOut) {
        TabContent(tabs, prefs, scope, ctx, onSignedOut, tab, summary, error, updatedAt, isAdmin, openSection)
    }
    // Liquid glass: the wash is the backdrop, the tab content above the bottom bar is the haze
    // source, and the top bars float over it, blurring it; their height pins underBars() content
    // below them. wxFull stays off: its spacer would stretch the floating bars to the full height.
    val p = LocalPalette.current
    val haze = remember { HazeState() }
    CompositionLocalProvider(LocalHaze provides haze.takeIf { p.glass }, LocalTopInset provides if (p.glass) barsH.value else 0.dp) {
    Box(Modifier.fillMaxSize().then(if (p.glass) Modifier.glassWash(p) else Modifier)) {
        if (p.glass) Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).hazeSource(haze)) { content.Content() }
            BottomNav(selected, alertCount(summary.value), selected == "Map" && !RadarNav.controls.value, onPick = pickTab)
        }
        MainScreenContent(
            floating = p.glass, density = LocalDensity.current, barsH = barsH,
            interactive = selected in INTERACTIVE, glass = p.glass, tab = tab, tabs = tabs,
            onMap = selected == "Map", radarFull = RadarNav.fullscreen.value, openSection = openSection,
            wxFull = false, pickTab = pickTab, alertCount = alertCount(summary.value), scope = scope,
            prefs = prefs, ctx = ctx, onSignedOut = onSignedOut, refreshing = refreshing, updatedAt = updatedAt,
            paceText = paceText, summary = summary, error = error, isAdmin = isAdmin,
            alertsBlocked = alertsBlocked, offline = offline, reconnecting = reconnecting,
            showOffline = showOffline, interactiveMenu = interactiveMenu, tabContent = { content.Content() },
        )()
        if (interactiveMenu.value) InteractiveMenu(selected, Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = 84.dp)) {
            interactiveMenu.value = false; pickTab(it)
        }
        newer.value?.let { UpdateBanner(prefs, scope, it) { newer.value = null } }
        verifyQ.value?.let { VerifyDialog(prefs, scope, it) { verifyQ.value = null } }
        TourOverlay(prefs, scope, pickTab)
    }
    }
}

/** A newer release: a banner that opens UpdateDialog; closing it tells the server the what's-new
 *  of that build was seen. */
@Composable
private fun UpdateBanner(prefs: Prefs, scope: CoroutineScope, n: JSONObject, onGone: () -> Unit) {
    val open = remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxWidth().padding(top = 64.dp).clickable { open.value = true }, color = osdBlue) {
        Text("Update available: " + n.optString("version").ifBlank { "build " + n.optInt("build") }, Modifier.padding(10.dp), color = Color.White)
    }
    if (open.value) UpdateDialog(n) {
        open.value = false
        onGone()
        scope.launch { try { Api(prefs).whatsNewSeen(n.optInt("build")) } catch (_: Exception) {} }
    }
}

/** The cross-device verify question: the first option as a filled button, the rest outlined,
 *  and "Not sure". Any answer closes it. */
@Composable
private fun VerifyDialog(prefs: Prefs, scope: CoroutineScope, q: JSONObject, onClose: () -> Unit) {
    val options = objects(q.optJSONArray("options"))
    val answer: (String?) -> Unit = { a ->
        onClose()
        scope.launch { if (a == null) mainScreenNotSure(prefs, q) else mainScreenVerifyAnswer(prefs, q, a) }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(q.optString("title", "Quick check")) },
        text = { Text(q.optString("question")) },
        confirmButton = {
            options.forEachIndexed { i, o ->
                if (i == 0) Button(onClick = { answer(o.optString("value")) }) { VerifyDialogButtonLabel(o) }
                else OutlinedButton(onClick = { answer(o.optString("value")) }) { VerifyDialogOutlinedLabel(o) }
            }
        },
        dismissButton = { TextButton(onClick = { answer(null) }) { Text("Not sure") } },
    )
}
