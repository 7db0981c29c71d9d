/*
 * Hosts the app's single Compose screen and ties its lifecycle to shared singletons. onCreate
 * prepares AlertNotifier, Speaker and the ThemeChoice state from Prefs before setContent, then
 * tints the system bars from the current palette after each composition. Launch and later intents
 * both go to AlertNav and WidgetNav. onStart and onStop report visibility to WatchService, and
 * onResume and window focus reapply applyAppBars.
 */
package net.cydaria.wx

import android.os.Bundle
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppClose.reopen(this)
        AlertNotifier.createChannels(this)
        Speaker.init(this)
        // Set before setContent so the first composition already reads the stored theme and glass
        // choice.
        ThemeChoice.mode.value = Prefs(this).theme
        ThemeChoice.glass.value = Prefs(this).glass
        AlertNav.fromIntent(this, intent)   // capture any deep-linked alert before first compose
        WidgetNav.fromIntent(intent)
        setContent {
            OsdTheme {
                val palette = LocalPalette.current
                val bar = if (palette.glass) glassBar(palette) else osdDeep
                val argb = bar.toArgb()
                val dark = palette.dark
                // SideEffect runs after every successful composition, so a palette change recolors
                // the bars without restarting the activity.
                SideEffect {
                    // Match the system bars to the theme's bar color.
                    window.statusBarColor = argb
                    window.navigationBarColor = argb
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        // Light-appearance bars mean dark icons, so a dark palette turns this off
                        // to keep the icons visible.
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
                Surface(modifier = Modifier.fillMaxSize(), color = osdNavy) { WxApp() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)
        AlertNav.fromIntent(this, intent)   // tapped alert while the app is already running
        WidgetNav.fromIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        AppClose.reopen(this)
        // The visible report goes out only when Prefs holds a token, while onStop always reports
        // hidden.
        if (Prefs(this).token != null) WatchService.screenChanged(this, true)
    }

    override fun onStop() {
        super.onStop()
        WatchService.screenChanged(this, false)
    }

    private fun hideNavBar() { applyAppBars(this) }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideNavBar()    // re-hide the bar after any interruption/dismissal
    }

    override fun onResume() {
        super.onResume()
        hideNavBar()
        AlertNotifier.postSummary(this)
        LiveUpdates.ping("resume")
        Push.register(this)
        Widgets.catchUp(this)
    }
}
