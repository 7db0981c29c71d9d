/*
 * Exposes methods that page JavaScript in a WebView can call. share decodes base64 data into a
 * cache file and hands it to a chooser through a FileProvider URI. The sound calls forward to
 * Sounds, and fullscreen, controls and openTab post changes to RadarNav on the main looper.
 * JavaScript interface calls arrive off the main thread, which is why UI-facing changes are posted
 * rather than applied directly.
 */
package net.cydaria.wx

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import kotlin.io.writeBytes
import kotlin.text.Regex

/** The MIME types share accepts and shareTypes reports: map screenshots. */
val SHARE_TYPES = setOf("image/png", "image/jpeg")

/** Page share for map screenshots, plus the app's sounds and navigation hooks. */
class ShareBridge(private val ctx: Context) {

    /**
     * Accepts file data as base64, writes it to cache (dropping files older than an hour), and
     * opens the system share sheet via a FileProvider URI.
     */
    @JavascriptInterface
    fun share(b64: String, mime: String, name: String, text: String) {
        // Rejects unlisted MIME types and base64 over 16,000,000 characters (about 12 MB decoded,
        // since 4 characters carry 3 bytes) before any disk work; a rejection is silent and the
        // page gets nothing back.
        if (mime !in SHARE_TYPES || b64.length > 16_000_000) return
        try {
            val dir = File(ctx.cacheDir, "photos/share").apply { mkdirs() }
            // Deletes files last modified more than 3,600,000 ms (one hour) ago so earlier shares
            // don't pile up; the file written below is newer and isn't touched by this pass.
            dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 3_600_000L) it.delete() }
            // Keeps letters, digits, dot, underscore and hyphen, so "../a b.png" becomes
            // ".._a_b.png" with no path separator, then caps at 60 characters and uses "radar" if
            // nothing is left.
            val clean = name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60).ifBlank { "radar" }
            val f = File(dir, clean)
            f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
            // FileProvider throws if the authority or the file's directory isn't configured for
            // it; the catch below swallows that, so no chooser appears.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".photos", f)
            val share = Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, text.take(300))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because ctx need not be an Activity; the read grant on the inner
            // intent lets the chosen app open the cached file.
            ctx.startActivity(Intent.createChooser(share, "Share map").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { }
    }

    /** JS can ask which MIME types we can send. */
    @JavascriptInterface fun shareTypes(): String = SHARE_TYPES.joinToString(",")

    // -- The page reports events here and the app plays its own synthesized sounds. -------------

    /** Loud EAS-style warble. */
    @JavascriptInterface fun easTone() { Sounds.easTone(ctx) }

    /** Two-note alert chime. */
    @JavascriptInterface fun chime() { Sounds.chime(ctx) }

    // Fullscreen toggle, applied on the main thread.
    @JavascriptInterface fun fullscreen(on: Boolean) {
        android.os.Handler(android.os.Looper.getMainLooper()).post { RadarNav.fullscreen.value = on }
    }

    // Show or hide the controls, applied on the main thread.
    @JavascriptInterface fun controls(on: Boolean) {
        android.os.Handler(android.os.Looper.getMainLooper()).post { RadarNav.controls.value = on }
    }

    // Open a tab by name ("map" or "severe"); other names are ignored.
    @JavascriptInterface fun openTab(name: String) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            when (name) {
                "map" -> RadarNav.showMap()
                "severe" -> RadarNav.openSevere()
            }
        }
    }
}
