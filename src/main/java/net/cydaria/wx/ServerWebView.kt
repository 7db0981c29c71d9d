/*
 * The WebView that shows pages of the app's own server (the radio editor): signed in through the
 * session cookie WebSession sets, with JavaScript and DOM storage on, keeping its links inside the
 * view. WebLifecycle pauses and resumes it with the screen's lifecycle and destroys it when it
 * leaves the composition.
 */
package net.cydaria.wx

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@SuppressLint("SetJavaScriptEnabled")
fun serverWebView(ctx: Context, prefs: Prefs): WebView {
    // The cookie is in place before the caller loads the first page.
    WebSession.apply(prefs)
    return WebView(ctx).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
    }
}

@Composable
fun WebLifecycle(web: WebView) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(web) { onDispose { web.destroy() } }
    DisposableEffect(owner, web) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> web.onResume()
                Lifecycle.Event.ON_PAUSE -> web.onPause()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
}
