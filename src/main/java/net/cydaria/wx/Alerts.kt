/*
 * Holds the alert-level tables keyed by level strings and the voice list. It also has helpers that
 * turn ISO timestamps into epoch millis, millis into station clock text, and a level into a tone
 * resource. Each level map is looked up on its own, so a key missing from one map yields null
 * there.
 */
package net.cydaria.wx

/** Labels, phrases, theme colors, voice choices and small formatting helpers. */

val LEVELS = listOf("clear", "watch", "threat", "severe", "extreme")

/**
 * Also names "nearby", which LEVELS lacks. LEVEL_PHRASES and LEVEL_ARGB have no entry for "clear"
 * or "nearby".
 */
val LEVEL_NAMES = mapOf(
    "clear" to "All clear",
    "nearby" to "Rain nearby",
    "watch" to "Watching",
    "threat" to "Threat",
    "severe" to "Severe",
    "extreme" to "Extreme",
)

val LEVEL_PHRASES = mapOf(
    "watch" to "Watching weather in your area",
    "threat" to "Possible weather impacting your area",
    "severe" to "Severe weather impacting your area",
    "extreme" to "Possible extreme weather impacting your area",
)

// ARGB color per alert level.
val LEVEL_ARGB = mapOf(
    "watch" to 0xFFC99A06L,
    "threat" to 0xFFD9661FL,
    "severe" to 0xFFC62A2AL,
    "extreme" to 0xFFA1209AL,
)

/** The six Google male / female voices. */
val NATURAL_VOICES = listOf(
    VoiceChoice("female1", "Ava", "Female", "en-us-x-tpf"),
    VoiceChoice("female2", "Grace", "Female", "en-us-x-sfg"),
    VoiceChoice("female3", "Lily", "Female", "en-us-x-iog"),
    VoiceChoice("male1", "Mason", "Male", "en-us-x-iom"),
    VoiceChoice("male2", "Daniel", "Male", "en-us-x-iol"),
    VoiceChoice("male3", "Owen", "Male", "en-us-x-tpd"),
)

const val GOOGLE_TTS = "com.google.android.tts"

/** Parse an ISO timestamp to epoch millis; 0 when missing or unparsable. */
fun isoMillis(iso: String?): Long {
    // The literal text "null" is treated like a missing value.
    if (iso.isNullOrBlank() || iso == "null") return 0
    // Android's strict ISO parsers don't like fractional seconds; drop them.
    val cleaned = iso.trim()
        .replace(Regex("\\.\\d+"), "")
        .replace(Regex("Z$"), "+00:00")
    // Patterns are tried in order, offset with seconds and then offset without seconds, and the
    // first successful parse wins.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX")) {
        try {
            val d = java.text.SimpleDateFormat(pattern, java.util.Locale.US).parse(cleaned)
            if (d != null) return d.time
        } catch (_: Exception) {
        }
    }
    // Fallback for strings with no offset: the first 19 characters, date through seconds, are read
    // as UTC.
    return try {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        fmt.parse(cleaned.take(19))?.time ?: 0
    } catch (_: Exception) {
        0
    }
}

/** Parse an ISO timestamp to epoch millis; null when missing or unparsable. */
fun parseIso(iso: String): Long? = isoMillis(iso).takeIf { it > 0 }

/** An ISO time as station clock text with the date off today; "—" when it can't be read. */
fun fmtTime(iso: String): String = parseIso(iso)?.let { clock(it, withDay = true) } ?: "—"

/** Is the ISO time [iso] within the last [minutes] minutes? False when it can't be read. */
fun isRecent(iso: String, minutes: Int): Boolean =
    parseIso(iso)?.let { System.currentTimeMillis() - it < minutes * 60_000L } ?: false

@JvmName("isRecentText")
fun String.isRecent(minutes: Int): Boolean = isRecent(this, minutes)

/** Local station clock time, e.g. "5:48 PM" (or "Sep 2, 5:48 PM" off today). */
fun clock(ms: Long, withDay: Boolean = false): String {
    val zone = java.util.TimeZone.getTimeZone("America/Chicago")
    val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).apply { timeZone = zone }
    // Calendar days are compared in the station zone, so withDay adds the date only when ms falls
    // on a different day than now.
    val sameDay = day.format(java.util.Date()) == day.format(java.util.Date(ms))
    val pattern = if (withDay && !sameDay) "MMM d, h:mm a" else "h:mm a"
    return java.text.SimpleDateFormat(pattern, java.util.Locale.US)
        .apply { timeZone = zone }
        .format(java.util.Date(ms))
}

/**
 * Any other level, including "clear" and "nearby", gets the watch tone.
 */
fun toneRes(level: String): Int = when (level) {
    "extreme" -> R.raw.tone_extreme
    "severe" -> R.raw.tone_severe
    "threat" -> R.raw.tone_threat
    else -> R.raw.tone_watch
}
