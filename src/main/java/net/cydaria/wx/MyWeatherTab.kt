/*
 * The My Weather tab: a places bar (the user's own place and the ZIP codes saved in Prefs) over
 * the server's My Weather page for the chosen place, in a serverWebView signed in through
 * WebSession's cookie. A widget's tap (WidgetNav) picks the place; the saved list is written back
 * to Prefs on entry and on every change, so the widget picker can offer it.
 */
package net.cydaria.wx

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** My Weather for the user's place ("here") or a saved ZIP code. */
@Composable
fun MyWeatherTab(prefs: Prefs) {
    val ctx = LocalContext.current
    var places by remember { mutableStateOf(prefs.savedPlaces.orEmpty()) }
    LaunchedEffect(places) { prefs.savedPlaces = places }
    var place by remember { mutableStateOf(WidgetNav.mwPlace.value ?: "here") }
    // A widget's tap for a place bumps mwRequests after setting mwPlace.
    val mwRequests = WidgetNav.mwRequests.intValue
    LaunchedEffect(mwRequests) { WidgetNav.mwPlace.value?.let { place = it } }
    var zip by remember { mutableStateOf("") }

    val web = remember { serverWebView(ctx, prefs) }
    WebLifecycle(web)
    LaunchedEffect(place) { web.loadUrl(pageUrl(prefs, "mw", "place" to place)) }

    Column(Modifier.fillMaxSize().underBars()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterChip(place == "here", { place = "here" }, { Text("📍 My location") })
            for (p in places) FilterChip(place == p, { place = p }, { Text(p) })
            OutlinedTextField(
                zip, { zip = it.filter(Char::isDigit).take(5) }, Modifier.width(110.dp),
                label = { Text("ZIP") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Only a whole five-digit ZIP not yet in the bar is added; it is then shown.
            TextButton({ places = places + zip; place = zip; zip = "" }, enabled = zip.length == 5 && zip !in places) { Text("Add") }
        }
        AndroidView(factory = { web }, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}
