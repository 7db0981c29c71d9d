/*
 * The first-run tour, shown over the main screen while Tour.show is on. Each TourStep may move to
 * a tab, outline a control whose bounds TourTargets holds, list a few points, or ask for a
 * permission: in-app where Android has a runtime prompt for it, otherwise through TourHooks'
 * askOldWay (the main screen points it at the app's notification settings). A lifecycle observer
 * re-reads the permission when the user comes back. Done or Skip ends the tour and reports it to
 * the server through tourSeen.
 */
package net.cydaria.wx

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The steps in the order the tour shows them. Each target is a key into TourTargets.rects and each
 * tab is passed to pickTab, so the two names can differ: the Map step outlines "tab:Interactive"
 * but picks "Map". Only the last step carries a perm, so the Allow button can appear only where
 * the forward button ends the tour.
 */
internal val TOUR_STEPS = listOf(
    TourStep("Welcome to Weather Watch", "A quick look around. Tap Start, or Skip if you know the way."),
    TourStep("Places", "Your saved places, each with its current alert level.", target = "tab:Places", tab = "Places"),
    TourStep("Alerts", "Every alert for your places, newest first. The badge counts places on alert now.", target = "tab:Alerts", tab = "Alerts"),
    TourStep("Map, My Weather, Severe", "Radar and the map-led views. Tap here again to pick one.", target = "tab:Interactive", tab = "Map",
        list = listOf("Map: live radar", "My Weather: conditions where you are", "Severe: warnings across the U.S.")),
    TourStep("Report", "Tell us what the weather is doing where you are.", target = "tab:Report", tab = "Report"),
    TourStep("More", "Settings, permissions, sounds and your account.", target = "tab:More", tab = "More"),
    TourStep("Notifications", "Alerts reach you as notifications, with a tone and speech.",
        perm = "android.permission.POST_NOTIFICATIONS", off = "Notifications are off, so alerts can't reach you."),
)

/**
 * pickTab switches the main screen's tab for steps that name one. scope must outlive a single
 * step, because end launches the server report on it.
 */
@Composable
internal fun TourOverlay(prefs: Prefs, scope: CoroutineScope, pickTab: (String) -> Unit) {
    // Returning before any remember or effect means that while the tour is hidden nothing below is
    // composed, so the lifecycle observer and launcher are not registered.
    if (!Tour.show.value) return
    val ctx = LocalContext.current
    val i = remember { mutableIntStateOf(0) }
    // The clamp keeps the lookup in range. With seven steps (lastIndex 6), an index of 7 would
    // still show step 6.
    val step = TOUR_STEPS[i.intValue.coerceIn(0, TOUR_STEPS.lastIndex)]
    // At index 6 this is true, and the forward button then calls end(false) instead of advancing.
    val last = i.intValue >= TOUR_STEPS.lastIndex
    // Reads the live grant each time, so a permission changed in settings is seen on the next
    // call.
    fun granted(p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    // Starts true so the Allow button stays hidden until the effect below has checked the real
    // grant for the current step.
    val allowed = remember { mutableStateOf(true) }
    // The system prompt's answer goes straight into allowed, which hides the Allow button once the
    // permission is granted.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed.value = it }
    // Keyed on step, so this runs once per step change: it moves to the step's tab and re-checks
    // its permission. A step with no perm counts as allowed.
    LaunchedEffect(step) {
        step.tab?.let(pickTab)
        allowed.value = step.perm?.let { granted(it) } ?: true
    }
    // Coming back from the settings page re-reads the permission.
    val life = LocalLifecycleOwner.current.lifecycle
    // Keyed on step as well, so the observer is replaced on each step and checks that step's perm,
    // not the one captured first. TourLifecycleDisposable, given life and obs, is the effect's
    // cleanup.
    DisposableEffect(life, step) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) step.perm?.let { allowed.value = granted(it) } }
        life.addObserver(obs)
        TourLifecycleDisposable(life, obs)
    }
    // Reassigned on every recomposition with the current ctx. FLAG_ACTIVITY_NEW_TASK lets it start
    // from a context that is not an activity. Any failure to open settings is swallowed, so the
    // tap then does nothing.
    TourHooks.askOldWay = {
        try {
            ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }
    // Resetting i makes a later show start at the welcome step. A failed report is ignored, so the
    // tour stays ended on the device either way.
    fun end(skipped: Boolean) {
        Tour.show.value = false
        i.intValue = 0
        scope.launch { try { Api(prefs).tourSeen(skipped) } catch (_: Exception) {} }
    }

    // The 0x99 alpha darkens the screen to about 60% (153 of 255) behind the card.
    Box(Modifier.fillMaxSize().background(Color(0x99000000))) {
        // With no target, or a key TourTargets has not recorded yet, r is null and no outline is
        // drawn.
        val r = step.target?.let { TourTargets.rects[it] }
        if (r != null) with(LocalDensity.current) {
            // The rect is in pixels. The offset uses it directly, while the size goes through the
            // density: a 300 px wide rect at density 2 becomes 150.dp.
            Box(Modifier.offset { IntOffset(r.left.toInt(), r.top.toInt()) }.size(r.width.toDp(), r.height.toDp())
                .border(2.dp, osdBlue, RoundedCornerShape(14.dp)))
        }
        Surface(Modifier.align(Alignment.Center).padding(24.dp), shape = RoundedCornerShape(20.dp), color = osdDeep, tonalElevation = 6.dp) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(step.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(step.text)
                for (l in step.list) Text("•  $l", color = osdSlate)
                if (step.perm != null && !allowed.value) {
                    if (step.off.isNotBlank()) Text(step.off, color = osdError)
                    // Android 13 (TIRAMISU) and later have a runtime prompt for
                    // POST_NOTIFICATIONS. Earlier versions have none, so the button falls back to
                    // askOldWay.
                    OutlinedButton(onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ask.launch(step.perm) else TourHooks.askOldWay()
                    }) { Text("Allow") }
                }
                Row(Modifier.fillMaxWidth()) {
                    TextButton(onClick = { end(true) }) { Text("Skip") }
                    Spacer(Modifier.weight(1f))
                    // Before the last step, the button only advances the index, and the
                    // LaunchedEffect above reacts to the new step. On the last step it ends the
                    // tour as not skipped.
                    Button(onClick = { if (last) end(false) else i.intValue++ }) { TourButtonLabel(last, i) }
                }
            }
        }
    }
}
