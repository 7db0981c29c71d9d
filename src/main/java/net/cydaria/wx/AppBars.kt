/*
 * Applies RadarNav's immersive and edge-to-edge modes to an activity's window. The navigation
 * bar stays hidden (a swipe shows it for a moment); immersive mode hides the status bar too, and
 * edge-to-edge lets content draw under the bars.
 */
package net.cydaria.wx

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun applyAppBars(activity: Activity) {
    val w = activity.window
    WindowCompat.setDecorFitsSystemWindows(w, !RadarNav.edge.value)
    val c = WindowCompat.getInsetsController(w, w.decorView)
    c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    c.hide(WindowInsetsCompat.Type.navigationBars())
    if (RadarNav.immersive.value) c.hide(WindowInsetsCompat.Type.statusBars())
    else c.show(WindowInsetsCompat.Type.statusBars())
}
