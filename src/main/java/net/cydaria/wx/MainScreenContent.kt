/*
 * Lays out the main screen as one vertical column driven by the state holders passed in, so the
 * caller owns all state and this class only reads and writes it during composition. A header with
 * refresh status comes first. Four counter-based deep-link watchers follow and move the selected
 * tab, then the alert, offline and error banners, then the tab body and bottom navigation. The
 * floating flag changes the layout: the column spans only the width, reports its measured height,
 * and leaves out the tab body.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Main screen body: header bar, deep-link tab switching, banners, tab content and bottom navigation. */
internal class MainScreenContent(
  private val floating: Boolean,
  private val density: Density,
  private val barsH: MutableState<Dp>,
  private val interactive: Boolean,
  private val glass: Boolean,
  private val tab: MutableIntState,
  private val tabs: List<String>,
  private val onMap: Boolean,
  private val radarFull: Boolean,
  private val openSection: MutableState<String?>,
  private val wxFull: Boolean,
  private val pickTab: (String) -> Unit,
  private val alertCount: Int,
  private val scope: CoroutineScope,
  private val prefs: Prefs,
  private val ctx: Context,
  private val onSignedOut: () -> Unit,
  private val refreshing: MutableState<Boolean>,
  private val updatedAt: MutableLongState,
  private val paceText: MutableState<String>,
  private val summary: MutableState<JSONObject?>,
  private val error: MutableState<String?>,
  private val isAdmin: MutableState<Boolean>,
  private val alertsBlocked: MutableState<Boolean>,
  private val offline: MutableState<Boolean>,
  private val reconnecting: MutableState<Boolean>,
  private val showOffline: MutableState<Boolean>,
  private val interactiveMenu: MutableState<Boolean>,
  private val tabContent: @Composable () -> Unit,
) {

	@Composable
	operator fun invoke() {
					// In floating mode the column's measured pixel height is converted to dp and
					// published through barsH, so 168 px at density 2.0 becomes 84.dp; otherwise
					// the column fills the whole screen.
					val modifier =
						if (floating) Modifier.fillMaxWidth().onSizeChanged { barsH.value = with(density) { it.height.toDp() } }
						else Modifier.fillMaxSize()
					Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
					// The header bar is dropped in interactive mode, and glass swaps the solid
					// osdDeep background for a padded glass panel.
					if (!interactive) Row(
						Modifier.fillMaxWidth()
							.then(if (glass) Modifier.padding(top = 6.dp).glassBarPanel() else Modifier.background(osdDeep))
							.padding(horizontal = 16.dp, vertical = 10.dp),
						verticalAlignment = Alignment.CenterVertically,
					) {
						Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
							Text("Weather Watch", fontSize = 20.sp, fontWeight = FontWeight.Bold)
							// Refreshing takes precedence over the timestamp, and an updatedAt of
							// zero or less means no update has landed yet, so the label reads
							// Loading…; a stored time formats like 3:07 PM.
							val status =
								if (refreshing.value) "Checking radar and NWS now…"
								else if (updatedAt.longValue > 0) "Updated " + SimpleDateFormat("h:mm a", Locale.US).format(Date(updatedAt.longValue))
								else "Loading…"
							Text(status, fontSize = 12.sp, color = osdSlate)
							if (paceText.value.isNotBlank()) Text(paceText.value, fontSize = 11.sp, color = osdSlate, maxLines = 2)
						}
						// While a refresh is in flight, show a spinner in place of the Refresh button.
						if (refreshing.value) {
							CircularProgressIndicator(Modifier.size(22.dp), color = osdLight, strokeWidth = 2.dp)
						} else {
							// The click hands the shared refreshing, summary, error, updatedAt and
							// isAdmin holders to refreshNow, so whatever it writes into them is
							// what this header reads on the next composition.
							TextButton(onClick = { refreshNow(scope, refreshing, prefs, ctx, onSignedOut, summary, error, updatedAt, isAdmin) }) { Text("Refresh", color = osdLight) }
						}
					}

					// Deep-link requests: switch tabs once a new request count arrives.
					val requested = RadarNav.requests.intValue
					// seen is kept beside the count in RadarNav for the whole process, so a request
					// raised before the screen first composes (a tap that starts the app) switches
					// once, and one already handled is not replayed by a later screen.
					var seen by RadarNav.requestsSeen
					// The effect restarts whenever the count changes, and comparing against seen
					// makes each increment act once; a tab name missing from tabs leaves the
					// selection alone but is still marked seen.
					LaunchedEffect(requested) {
						if (requested > seen) {
							val want = RadarNav.requested.value
							val i = tabs.indexOf(want)
							if (i >= 0) tab.value = i
							seen = requested
						}
					}
					val alertRequested = AlertNav.listRequests.intValue
					// alertSeen follows the same rule as seen, kept beside its count in AlertNav.
					var alertSeen by AlertNav.listSeen
					LaunchedEffect(alertRequested) {
						if (alertRequested > alertSeen) {
							val i = tabs.indexOf("Alerts")
							if (i >= 0) tab.value = i
							alertSeen = alertRequested
						}
					}

					// Alert detail dialog, shown while AlertNav holds an alert.
					val detail = AlertNav.detail.value
					if (detail != null) AlertDetailDialog(detail, summary.value) { AlertNav.detail.value = null }

					val severeRequested = RadarNav.severeRequests.intValue
					// severeSeen follows the same rule as seen, and the target tab name is read
					// from severeWant only when the effect runs.
					var severeSeen by RadarNav.severeSeen
					LaunchedEffect(severeRequested) {
						if (severeRequested > severeSeen) {
							val want = RadarNav.severeWant.value
							val i = tabs.indexOf(want)
							if (i >= 0) tab.value = i
							severeSeen = severeRequested
						}
					}

					// MW tab deep link.
					val mwRequested = WidgetNav.mwRequests.intValue
					// mwSeen follows the same rule as seen, kept beside its count in WidgetNav.
					var mwSeen by WidgetNav.mwSeen
					LaunchedEffect(mwRequested) {
						if (mwRequested > mwSeen) {
							val i = tabs.indexOf("My Weather")
							if (i >= 0) tab.value = i
							mwSeen = mwRequested
						}
					}

					// The banner indexes tabs with the current tab, so the selection must be in
					// range; it hides on More and in full-screen radar, and a tap stores
					// permissions in openSection and then selects More.
					if (alertsBlocked.value && tabs[tab.intValue] != "More" && !radarFull) {
						Surface(Modifier.fillMaxWidth().clickable { openSection.value = "permissions"; tab.intValue = tabs.indexOf("More") }, color = Color(0xFF8A2B2B)) {
							Text("Alerts blocked", Modifier.padding(8.dp), color = Color.White)
						}
					}

					if (offline.value && !radarFull) {
						Surface(Modifier.fillMaxWidth(), color = Color(0xFF8A2B2B)) {
							Text("Offline", Modifier.padding(8.dp), color = Color.White)
						}
					}

					if (showOffline.value) AlertDialog(
						onDismissRequest = { showOffline.value = false },
						confirmButton = {},
						dismissButton = { TextButton(onClick = { showOffline.value = false }) { Text("OK") } },
						title = { Text("Offline") },
						text = { Text("") },
					)

					// Any non-blank error text is shown inline below the banners.
					if (!error.value.isNullOrBlank()) Text(error.value.orEmpty(), Modifier.padding(12.dp), color = osdError)

					// The callback closes interactiveMenu before pickTab runs, and the third
					// argument is true only when wxFull is on and radar controls are hidden.
					if (interactive) InteractiveSwitch(tabs[tab.intValue], wxFull, wxFull && !RadarNav.controls.value) { section -> interactiveMenu.value = false; pickTab(section) }

					// In wxFull the spacer takes the remaining height in place of tabContent,
					// pushing the bottom navigation down; floating mode composes neither.
					if (wxFull) Spacer(Modifier.weight(1f))
					else if (!floating) Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { tabContent() }

					if (!floating) {
						// Controls count as hidden only on the map, and the bar only in wxFull;
						// the restore lambda sets both bottomBar and controls back to true.
						val mapControlsHidden = onMap && !RadarNav.controls.value
						val barHidden = wxFull && !RadarNav.bottomBar.value
						BottomNav(tabs[tab.intValue], alertCount, mapControlsHidden, wxFull, barHidden, { RadarNav.bottomBar.value = true; RadarNav.controls.value = true }, pickTab)
					}
					}
	}
}
