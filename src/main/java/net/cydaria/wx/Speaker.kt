/*
 * Wraps one shared TextToSpeech instance. init creates it once and prefers a specific engine
 * package when that is installed. onInit sets ready, speaks the queued text and fires onReady.
 * Every utterance goes through speakNow, which reapplies voice, rate and audio usage from Prefs
 * first, so preference changes take effect on the next call. resolve maps a NATURAL_VOICES key or
 * a raw voice name to an installed Voice.
 */
package net.cydaria.wx

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/**
 * TextToSpeech wrapper for spoken alerts. When installed, Google's TTS engine is used;
 * otherwise the system default engine.
 */
object Speaker : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var appCtx: Context? = null
    /**
     * Text and lead pairs received before init succeeds, spoken in order by onInit with the saved
     * voice because no key is kept.
     */
    private val pending = mutableListOf<Pair<String, String?>>()

    /** Called after TTS initializes. */
    var onReady: (() -> Unit)? = null

    /** Package of the engine in use ("com.google.android.tts" or "" for the system default). */
    var engine: String = ""
        private set

    fun init(ctx: Context) {
        // Only the first call creates the engine; later calls return here and their ctx is
        // ignored.
        if (tts != null) return
        appCtx = ctx.applicationContext
        // getPackageInfo throws when the package is absent, which becomes false.
        val hasGoogle = try { ctx.packageManager.getPackageInfo("com.google.android.tts", 0); true } catch (e: Exception) { false }
        engine = if (hasGoogle) "com.google.android.tts" else ""
        tts = if (hasGoogle) TextToSpeech(appCtx, this, engine) else TextToSpeech(appCtx, this)
    }

    override fun onInit(status: Int) {
        // A failed init leaves ready false, so pending is never drained and later speak calls keep
        // adding to it.
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            pending.forEach { speakNow(it.first, it.second) }
            pending.clear()
            onReady?.invoke()
        }
    }

    /**
     * Map a voice either by stable [NATURAL_VOICES] key (preferred — device-independent) or by a raw
     * installed voice name (fallback for older prefs / unmatched voices). Returns null to use default.
     */
    fun resolve(key: String?): Voice? {
        val def = NATURAL_VOICES.firstOrNull { it.key == key }
        // An unmatched key is tried as a raw installed voice name; a null key or missing engine
        // yields null.
        if (def == null) return tts?.voices?.firstOrNull { it.name == key }
        val all = tts?.voices ?: return null
        // Order for a known key: a local voice not flagged notInstalled, then any local voice,
        // then any voice whose name starts with the code.
        return all.firstOrNull { it.name.startsWith(def.code) && it.name.endsWith("-local") && it.features.none { f -> f == "notInstalled" } }
            ?: all.firstOrNull { it.name.startsWith(def.code) && it.name.endsWith("-local") }
            ?: all.firstOrNull { it.name.startsWith(def.code) }
    }

    fun available(key: String): Boolean = resolve(key) != null

    /** Apply the chosen (or saved) voice, rate, pitch, and stream. */
    private fun configure(voiceName: String?) {
        val c = appCtx ?: return
        val t = tts ?: return
        val p = Prefs(c)
        t.language = Locale.US
        val key = voiceName ?: p.voiceName
        (if (!key.isNullOrBlank()) resolve(key) else null)?.let { t.voice = it }
            ?: t.defaultVoice?.let { t.voice = it }
        t.setSpeechRate(p.voiceRate)
        t.setPitch(1.0f)
        val loud = p.loudOnSilent
        // loudOnSilent picks the alarm usage, the same choice TonePlayer makes for the tone that
        // precedes speech.
        t.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(if (loud) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
    }

    /** Speaks right away once TTS is ready; before that, text and lead are queued until init finishes. */
    fun speak(ctx: Context, text: String, lead: String? = null, voiceKey: String? = null) {
        init(ctx)
        // Before init succeeds, voiceKey is dropped, and the queued text later uses the saved
        // voice.
        if (!ready) { pending.add(text to lead); return }
        speakNow(text, lead, voiceKey)
    }

    private fun speakNow(text: String, lead: String?, voice: String? = null) {
        configure(voice)
        val t = tts ?: return
        if (!lead.isNullOrBlank()) {
            // QUEUE_ADD keeps the lead, a 450 ms silence and the text in order after anything
            // already queued; nanoTime keeps the utterance IDs distinct.
            t.speak("$lead.", TextToSpeech.QUEUE_ADD, null, "wx-lead${System.nanoTime()}")
            t.playSilentUtterance(450, TextToSpeech.QUEUE_ADD, "wx-pause${System.nanoTime()}")
        }
        t.speak(text, TextToSpeech.QUEUE_ADD, null, "wx${System.nanoTime()}")
    }

    /**
     * Exceptions are swallowed, and a null engine makes this a no-op.
     */
    fun stop() { try { tts?.stop() } catch (_: Exception) {} }

    /** English voices installed on this device, for the picker. */
    fun voices(): List<Voice> =
        (tts?.voices ?: emptySet()).filter { it.locale.language == "en" }.sortedBy { it.name }
}
