/*
 * Plays one tone through MediaPlayer, then runs the callback on the main looper after whichever
 * comes first: completion, an error, a 4000 ms timeout or a setup exception. The done flag makes
 * sure the player is released and after runs only once, 250 ms later. The custom sound URI for the
 * level wins over the bundled resource.
 */
package net.cydaria.wx

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Plays the chosen alert tone before the alert is spoken. Plays the user's custom sound if one
 * is set for that level, otherwise the bundled default. On completion (or error/timeout) it
 * runs [after], so the tone always sits *before* the voice rather than on top of it.
 */
object TonePlayer {
    private val main = Handler(Looper.getMainLooper())

    fun play(ctx: Context, level: String, after: () -> Unit) {
        val p = Prefs(ctx)
        // With tones off, after runs at once on the caller's thread, without the 250 ms gap.
        if (!p.toneEnabled) { after(); return }
        val uri = p.soundUri(level)?.let { Uri.parse(it) }
            ?: Uri.parse("android.resource://${ctx.packageName}/${toneRes(level)}")
        var done = false
        fun finish(mp: MediaPlayer?) {
            if (done) return
            done = true
            try { mp?.release() } catch (_: Exception) {}
            main.postDelayed({ after() }, 250)   // small gap so the voice doesn't crowd the tone
        }
        var player: MediaPlayer? = null
        try {
            val mp = MediaPlayer().also { player = it }
            // Same loud-on-silent choice as the TTS voice.
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(if (p.loudOnSilent) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            mp.setDataSource(ctx, uri)
            mp.setOnCompletionListener { finish(it) }
            mp.setOnErrorListener { m, _, _ -> finish(m); true }
            // prepare is synchronous, so a missing or unreadable URI throws here and goes to
            // finish, which releases the player.
            mp.prepare(); mp.start()
            main.postDelayed({ if (!done) { try { mp.stop() } catch (_: Exception) {}; finish(mp) } }, 4000)
        } catch (e: Exception) { finish(player) }
    }
}
