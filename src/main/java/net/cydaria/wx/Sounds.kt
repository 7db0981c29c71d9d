/*
 * Generates short tones as 16-bit mono PCM and plays them on a background thread with a static
 * AudioTrack. chime and easTone each keep a volatile timestamp, so repeat calls inside their
 * window return early. Otherwise they build the samples and pass them to play with an audio usage.
 * Only the chime asks play to check the ringer mode first.
 */
package net.cydaria.wx

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Synthesized app sounds, played through AudioTrack. No bundled audio — the tones are generated in code.
 */
object Sounds {
    /**
     * Used by both generators and by play's format and sleep math; easPcm's fixed sample counts
     * assume this rate, so changing it shifts that timing.
     */
    private const val RATE = 22050
    @Volatile private var lastEas = 0L

    /** Throttle so rapid repeated calls don't stack tones. */
    @Volatile private var lastChime = 0L

    /** "Incoming message" double chime for new weather alerts (not the loud EAS tone). */
    fun chime(ctx: Context) {
        // Calls within 10,000 ms of the last accepted chime are dropped.
        val now = System.currentTimeMillis(); if (now - lastChime < 10_000) return; lastChime = now
        // Notification-event usage; stays quiet unless the ringer is in normal mode.
        play(ctx, chimePcm(), AudioAttributes.USAGE_NOTIFICATION_EVENT, respectSilent = true)
    }

    /** Short two-note "incoming message" chime: a bright bell on E6 then B5, soft and pleasant. */
    private fun chimePcm(): ShortArray {
        // Two seconds is 44100 samples; the second note starts at sample 4851 (0.22 s) and is cut
        // at the buffer end instead of getting its own full two seconds.
        val durN = (RATE * 2.0).toInt()                   // total length incl. the second note
        val buf = DoubleArray(durN)
        // (frequency, start time in seconds)
        for ((f, start) in listOf(1318.5 to 0.0, 987.8 to 0.22)) {
            val s0 = (start * RATE).toInt()
            for (n in 0 until durN - s0) {
                val t = n.toDouble() / RATE
                // fast attack, exponential bell decay; a faint inharmonic overtone adds shimmer
                val bell = min(1.0, t / 0.01) * exp(-t * 3.2)
                val wave = sin(2.0 * Math.PI * f * t) + 0.25 * sin(2.0 * Math.PI * f * 2.01 * t)
                // Overlapping notes add in the double buffer; the clamp during conversion bounds
                // the sum before the cast to Short.
                buf[s0 + n] += wave * bell * 0.22
            }
        }
        val pcm = ShortArray(durN)
        for (i in 0 until durN) pcm[i] = (buf[i].coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        return pcm
    }

    fun easTone(ctx: Context) {
        // Throttles to one tone per 5,000 ms, uses the alarm usage and never checks the ringer
        // mode.
        val now = System.currentTimeMillis(); if (now - lastEas < 5_000) return; lastEas = now
        play(ctx, easPcm(), AudioAttributes.USAGE_ALARM, respectSilent = false)
    }

    /** ~2.9s EAS-style warble: 12 phrases of alternating 698.5/932.3 Hz with a 3rd harmonic. */
    private fun easPcm(): ShortArray {
        val phrases = 12
        // 12 phrases of 5292 samples give 63504 samples, about 2.88 s at 22050 Hz.
        val n = 5292        // 0.24 s per phrase
        val toneN = 4410    // 0.20 s of tone, the rest of the phrase is silence
        val pcm = ShortArray(phrases * n)
        for (p in 0 until phrases) {
            val f = if (p % 2 == 0) 698.5 else 932.3
            for (i in 0 until toneN) {
                val t = i.toDouble()
                // Ramps up over 330.75 samples (15 ms) and down over the last 441 (20 ms) to avoid
                // clicks; samples 4410 to 5291 of each phrase stay zero from the array's
                // initialisation.
                val env = min(1.0, min(t / 330.75, (toneN - i) / 441.0))
                val w = 2.0 * Math.PI * f * t / RATE
                // A third harmonic at 1/9 amplitude keeps the peak under 0.45 × (1 + 1/9) = 0.5,
                // so no clamp is needed.
                val v = (sin(w) - sin(3 * w) / 9) * env * 0.45
                pcm[p * n + i] = (v * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return pcm
    }

    private fun play(ctx: Context, pcm: ShortArray, usage: Int, respectSilent: Boolean) {
        // Runs on its own thread because the sleep below blocks until playback ends; with
        // MODE_STATIC the buffer holds the whole clip (two bytes per sample), and write must come
        // before play.
        Thread {
            try {
                // When asked, stay quiet unless the ringer is in normal mode.
                if (respectSilent) {
                    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    // Silent or vibrate mode skips the clip, while a missing AudioManager lets it
                    // play.
                    if (am != null && am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return@Thread
                }
                val audioAttr = AudioAttributes.Builder()
                    .setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                val fmt = AudioFormat.Builder()
                    .setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                val track = AudioTrack.Builder().setAudioAttributes(audioAttr).setAudioFormat(fmt)
                    .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
                track.write(pcm, 0, pcm.size)
                track.play()
                // Waits for the clip length plus 200 ms before release, e.g. 63504 samples gives
                // 2880 + 200 ms; releasing sooner would cut the sound.
                Thread.sleep(pcm.size * 1000L / RATE + 200)
                track.release()
            } catch (_: Exception) {}
        }.start()
    }
}
