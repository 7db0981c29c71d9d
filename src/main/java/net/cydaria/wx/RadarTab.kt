/*
 * Hosts the server's radar page for the Map and Severe tabs in a serverWebView, signed in
 * through WebSession's cookie, with ShareBridge as the page's "Android" interface. RadarNav drives
 * it: a new request (a place opened, the map or the severe list asked for) reloads the page at its
 * view, full screen enters immersive edge-to-edge mode, and the controls and bottom-bar states are
 * handed to the page. The Severe tab adds SevereNowLine above the page.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The app's view of a server page: [view] is its hash route ("map", "severe", "mw") and [query]
 * its query values, e.g. https://server/?embed=app&lat=30.2&lon=-97.7&name=Austin#map.
 */
fun pageUrl(prefs: Prefs, view: String, vararg query: Pair<String, Any>): String =
    prefs.server.trimEnd('/') + "/?embed=app" +
        query.joinToString("") { (k, v) -> "&$k=" + URLEncoder.encode(v.toString(), "UTF-8") } + "#$view"

/** The radar map, or with [severityOnly] the Severe U.S. view. */
@Composable
fun RadarTab(prefs: Prefs, summary: JSONObject?, severityOnly: Boolean = false) {
    val ctx = LocalContext.current
    val web = remember { serverWebView(ctx, prefs).apply { addJavascriptInterface(ShareBridge(ctx), "Android") } }
    WebLifecycle(web)
    // Each request count reloads the page; the map centres on RadarNav.focus when one is set.
    val requests = if (severityOnly) RadarNav.severeRequests.intValue else RadarNav.requests.intValue
    LaunchedEffect(requests) {
        val f = RadarNav.focus.value
        web.loadUrl(
            if (severityOnly) pageUrl(prefs, "severe")
            else if (f == null) pageUrl(prefs, "map")
            else pageUrl(prefs, "map", "lat" to f.lat, "lon" to f.lon, "name" to f.name)
        )
    }
    // Full screen (set by the page) holds one immersive, edge-to-edge use while it lasts.
    val full = RadarNav.fullscreen.value
    DisposableEffect(full) {
        if (full) RadarNav.enter(edgeToEdge = true)
        onDispose { if (full) RadarNav.leave(edgeToEdge = true) }
    }
    // The page hears of the app's chrome: its controls coming back (a tap on the hidden bottom
    // bar restores them) and the bottom bar showing or hiding.
    val controls = RadarNav.controls.value
    val bar = RadarNav.bottomBar.value
    LaunchedEffect(controls, bar) { web.evaluateJavascript("window.wxChrome && wxChrome($controls, $bar)", null) }
    Column(Modifier.fillMaxSize().underBars()) {
        if (severityOnly && !full) Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { SevereNowLine(prefs) }
        AndroidView(factory = { web }, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}
