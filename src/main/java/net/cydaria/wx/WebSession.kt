/*
 * Copies the stored token into the WebView cookie store as wx_session for prefs.server, and can
 * wipe every cookie; both steps swallow WebView failures.
 */
package net.cydaria.wx

import android.webkit.CookieManager

/** Hand the saved sign-in to the WebView as the session cookie for the
 *  configured server's origin. */
object WebSession {
    fun apply(prefs: Prefs) {
        // With no token, nothing is set, and any existing cookie is left as it is.
        val token = prefs.token ?: return
        try {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            cm.setCookie(
                prefs.server.trimEnd('/'),
                "wx_session=$token; Path=/; Secure; HttpOnly; SameSite=Strict",
            )
            cm.flush()
        } catch (e: Exception) {
            // WebView unavailable: ignored
        }
    }

    /** Drop every cookie the app's WebViews hold. */
    fun clear() {
        try { CookieManager.getInstance().removeAllCookies(null) } catch (e: Exception) {}
    }
}
