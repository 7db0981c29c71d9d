/*
 * The app's one screen, set by MainActivity: the login screen while Prefs holds no token, the main
 * screen once it does. Signing in and signing out flip the choice. It also reapplies the window's
 * bars whenever RadarNav's immersive or edge-to-edge mode changes.
 */
package net.cydaria.wx

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
fun WxApp() {
    val ctx = LocalContext.current
    val prefs = remember { Prefs(ctx) }
    var signedIn by remember { mutableStateOf(prefs.token != null) }
    LaunchedEffect(RadarNav.immersive.value, RadarNav.edge.value) { (ctx as? Activity)?.let { applyAppBars(it) } }
    if (signedIn) MainScreen(prefs) { signedIn = false }
    else LoginScreen(prefs) { signedIn = true }
}
