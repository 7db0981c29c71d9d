package net.cydaria.wx

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.json.JSONObject

class Prefs(context: Context) {
    val context: Context = context.applicationContext
    private val ctx = context.applicationContext

    // Encrypted store; recreated from scratch if it can't be opened.
    private val sp = open()
    private fun open(): SharedPreferences = try {
        openCreate()
    } catch (e: Exception) {
        ctx.deleteSharedPreferences("wx_secure")
        openCreate()
    }
    private fun openCreate(): SharedPreferences {
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, "wx_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    var server: String
        get() = sp.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) { sp.edit().putString("server", v.trim().trimEnd('/')).apply() }
    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }
    var username: String?
        get() = sp.getString("username", null)
        set(v) { sp.edit().putString("username", v).apply() }
    var role: String
        get() = sp.getString("role", "user") ?: "user"
        set(v) { sp.edit().putString("role", v).apply() }
    // The signed-in user's name, or null while signed out.
    fun session(): String? = if (token != null) username else null

    // Speech + alert levels
    var voiceName: String?
        get() = sp.getString("voice", null)
        set(v) { sp.edit().putString("voice", v).apply() }
    var voiceRate: Float
        get() = sp.getFloat("rate", 1.0f)
        set(v) { sp.edit().putFloat("rate", v).apply(); SettingsSync.queue(this, "voice_rate", v) }
    var speakLevels: Set<String>
        get() = sp.getStringSet("speak_levels", setOf("threat", "severe", "extreme")) ?: emptySet()
        set(v) { sp.edit().putStringSet("speak_levels", v).apply(); SettingsSync.queue(this, "speak_levels", v) }
    var notifyLevels: Set<String>
        get() = sp.getStringSet("notify_levels", setOf("watch", "threat", "severe", "extreme")) ?: emptySet()
        set(v) { sp.edit().putStringSet("notify_levels", v).apply(); SettingsSync.queue(this, "notify_levels", v) }

    // Optional per-level sound override (null = none set).
    fun soundUri(level: String): String? = sp.getString("sound_$level", null)
    fun setSoundUri(level: String, uri: String?) {
        sp.edit().putString("sound_$level", uri).apply()
    }
    var watchMe: Boolean
        get() = sp.getBoolean("watch_me", true)
        set(v) { sp.edit().putBoolean("watch_me", v).apply() }
    // Fixed-zip location mode: off = device location, on = fixed zip center.
    var zipMode: Boolean
        get() = sp.getBoolean("zip_mode", false)
        set(v) { sp.edit().putBoolean("zip_mode", v).apply() }
    var zipCode: String
        get() = sp.getString("zip_code", "") ?: ""
        set(v) { sp.edit().putString("zip_code", v).apply() }
    var zipLat: Double
        get() = sp.getFloat("zip_lat", 0f).toDouble()
        set(v) { sp.edit().putFloat("zip_lat", v.toFloat()).apply() }
    var zipLon: Double
        get() = sp.getFloat("zip_lon", 0f).toDouble()
        set(v) { sp.edit().putFloat("zip_lon", v.toFloat()).apply() }
    var zipRadiusM: Float
        get() = sp.getFloat("zip_radius_m", 1000f)
        set(v) { sp.edit().putFloat("zip_radius_m", v).apply() }
    // Whether the permission walkthrough has been completed.
    var permWalkDone: Boolean
        get() = sp.getBoolean("perm_walk_done", false)
        set(v) { sp.edit().putBoolean("perm_walk_done", v).apply() }

    /** Adopt the server's location_mode / location_zip / zip_center for this
        account. Returns true if the mode or the zip code changed. */
    fun applyLocationMode(me: JSONObject): Boolean {
        val wantZip = me.optString("location_mode") == "zip"
        val zc = me.optJSONObject("zip_center")
        val wantCode = me.optString("location_zip", "").let { if (it == "null") null else it } ?: ""
        val changed = wantZip != zipMode || (wantZip && wantCode != zipCode)
        zipMode = wantZip
        if (wantZip && zc != null) {
            zipCode = wantCode
            zipLat = zc.optDouble("lat")
            zipLon = zc.optDouble("lon")
            zipRadiusM = (zc.optDouble("radius_mi", 1.0) * 1609.344).toFloat()
        }
        return changed
    }

    // Refresh interval in minutes (default 15).
    var refreshMin: Int
        get() = sp.getInt("refresh_min", 15)
        set(v) { sp.edit().putInt("refresh_min", v).apply() }
    var listChoice: String
        get() = sp.getString("list_choice", "all") ?: "all"
        set(v) { sp.edit().putString("list_choice", v).apply(); SettingsSync.queue(this, "list_choice", v) }
    // One-time swipe-to-delete hint.
    var swipeTipSeen: Boolean
        get() = sp.getBoolean("swipe_tip_seen", false)
        set(v) { sp.edit().putBoolean("swipe_tip_seen", v).apply() }
    var toneEnabled: Boolean
        get() = sp.getBoolean("tone_enabled", true)
        set(v) { sp.edit().putBoolean("tone_enabled", v).apply(); SettingsSync.queue(this, "tone_enabled", v) }
    var loudOnSilent: Boolean
        get() = sp.getBoolean("loud_on_silent", false)
        set(v) { sp.edit().putBoolean("loud_on_silent", v).apply(); SettingsSync.queue(this, "loud_on_silent", v) }

    // Last alert id seen by a poll.
    var lastAlertSeen: String?
        get() = sp.getString("last_alert", null)
        set(v) { sp.edit().putString("last_alert", v).apply() }
    // Alert ids already notified/spoken, oldest first, capped at the newest 300. Stored as one
    // string, as a stored string set keeps no order; a set stored before that is read until then.
    var seenAlertIds: Set<String>
        get() = sp.getString("seen_id_list", null)?.split('\n')?.filter { it.isNotEmpty() }?.toCollection(LinkedHashSet())
            ?: sp.getStringSet("seen_ids", emptySet()) ?: emptySet()
        set(v) { sp.edit().putString("seen_id_list", v.toList().takeLast(300).joinToString("\n")).apply() }
    // Quiet Mode schedule as JSON ({} = none).
    var quietJson: String
        get() = sp.getString("quiet", "{}") ?: "{}"
        set(v) { sp.edit().putString("quiet", v).apply() }

    // Cached conditions JSON; conditionsAt is the epoch-millis it was stored (0 = none yet).
    var conditionsJson: String
        get() = sp.getString("conditions", "{}") ?: "{}"
        set(v) { sp.edit().putString("conditions", v).apply() }
    var conditionsAt: Long
        get() = sp.getLong("conditions_at", 0L)
        set(v) { sp.edit().putLong("conditions_at", v).apply() }

    var adaptive: Boolean
        get() = sp.getBoolean("adaptive", true)
        set(v) { sp.edit().putBoolean("adaptive", v).apply(); SettingsSync.queue(this, "adaptive", v) }

    // Driving alerts; on by default.
    var driveAlerts: Boolean
        get() = sp.getBoolean("drive_alerts", true)
        set(v) { sp.edit().putBoolean("drive_alerts", v).apply(); SettingsSync.queue(this, "drive_alerts", v) }
    // Whether the activity-recognition permission has already been asked.
    var askedActivity: Boolean
        get() = sp.getBoolean("asked_activity", false)
        set(v) { sp.edit().putBoolean("asked_activity", v).apply() }

    // Appearance theme; "dark" by default.
    var theme: String
        get() = sp.getString("theme", "dark") ?: "dark"
        set(v) { sp.edit().putString("theme", v).apply() }

    // ZIP codes saved in My Weather's places bar; null until My Weather has stored its list.
    var savedPlaces: List<String>?
        get() = sp.getString("saved_places", null)?.split(',')?.filter { it.isNotBlank() }
        set(v) { sp.edit().putString("saved_places", v?.joinToString(",")).apply() }

    // Map weather view option: show the precipitation sources.
    var mwShowSources: Boolean
        get() = sp.getBoolean("mw_show_sources", false)
        set(v) { sp.edit().putBoolean("mw_show_sources", v).apply() }

    // Liquid-glass surfaces.
    var glass: Boolean
        get() = sp.getBoolean("glass", false)
        set(v) { sp.edit().putBoolean("glass", v).apply(); SettingsSync.queue(this, "glass", v) }

    // Settings screen: which collapsible section is open ("" = none).
    var settingsSection: String
        get() = sp.getString("settings_section", "") ?: ""
        set(v) { sp.edit().putString("settings_section", v).apply() }

    // Persistent device id: a hash of ANDROID_ID, or a random id if that is unavailable.
    val deviceId: String
        get() = sp.getString("device_id", null) ?: stableId().also {
            sp.edit().putString("device_id", it).apply()
        }
    private fun stableId(): String {
        try {
            @Suppress("HardwareIds")
            val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            check(!androidId.isNullOrBlank() && androidId != "")
            val d = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray())
            return "phone-" + d.take(4).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { }
        return "phone-" + UUID.randomUUID().toString().take(8)
    }
    // This phone's id as the signup form sends it (submitSignup reads it with first()).
    val pwsId: Flow<String> get() = flowOf(deviceId)
    // What was last sent for push registration, and when / with which version and mode.
    var pushSent: String?
        get() = sp.getString("push_sent", null)
        set(v) { sp.edit().putString("push_sent", v).apply() }
    var pushSentAt: Long
        get() = sp.getLong("push_sent_at", 0L)
        set(v) { sp.edit().putLong("push_sent_at", v).apply() }
    var pushSentVersion: String?
        get() = sp.getString("push_sent_version", null)
        set(v) { sp.edit().putString("push_sent_version", v).apply() }
    var pushSentMode: String?
        get() = sp.getString("push_sent_mode", null)
        set(v) { sp.edit().putString("push_sent_mode", v).apply() }

    // Delivery mode: 'push' (default) or 'live'; anything other than an explicit
    // 'live' reads as 'push'.
    var deliveryMode: String
        get() = sp.getString("delivery_mode", "push").let { if (it == "live") "live" else "push" }
        set(v) { sp.edit().putString("delivery_mode", if (v == "live") "live" else "push").apply() }
    // Whether the battery-optimization exemption has already been asked.
    var batteryAsked: Boolean
        get() = sp.getBoolean("battery_asked", false)
        set(v) { sp.edit().putBoolean("battery_asked", v).apply() }

    // Dev/test alerts; on by default.
    var devAlerts: Boolean
        get() = sp.getBoolean("dev_alerts", true)
        set(v) { sp.edit().putBoolean("dev_alerts", v).apply() }
    // Read-aloud of test alerts. Default off.
    var devSpeak: Boolean
        get() = sp.getBoolean("dev_speak", false)
        set(v) { sp.edit().putBoolean("dev_speak", v).apply(); SettingsSync.queue(this, "dev_speak", v) }

    // Epoch-millis of the last confirmed test push (0 = none).
    var pushTestOkAt: Long
        get() = sp.getLong("push_test_ok_at", 0L)
        set(v) { sp.edit().putLong("push_test_ok_at", v).apply() }

    /** Epoch-millis of the last background-location acknowledgement (0 = none). */
    var bgLocationAt: Long
        get() = sp.getLong("bg_location_at", 0L)
        set(v) { sp.edit().putLong("bg_location_at", v).apply() }
    // Closed by the user. Written with commit() so the value is on disk synchronously.
    var appClosed: Boolean
        get() = sp.getBoolean("app_closed", false)
        set(v) { sp.edit().putBoolean("app_closed", v).commit() }
    fun signOut() {
        sp.edit().remove("app_closed").remove("token").remove("last_alert").remove("seen_ids").remove("seen_id_list")
            .remove("push_sent").remove("push_sent_at").apply()
        WebSession.clear()
        // Re-render every widget in the signed-out state.
        try { Widgets.allIds(ctx).forEach { (k, id) -> Widgets.render(ctx, k, id) } } catch (_: Exception) {}
    }

    // ── Account-synced settings ───────
    // Setting edits queued for the server (key → JSON value).
    fun pendingSettings(): JSONObject =
        try { JSONObject(sp.getString("settings_pending", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
    @Synchronized fun addPendingSetting(key: String, value: Any?) {
        val o = pendingSettings()
        o.put(key, SettingsSync.toJson(value))
        sp.edit().putString("settings_pending", o.toString()).apply()
    }
    // Drops queued entries whose value matches what was sent.
    @Synchronized fun clearPendingSettings(sent: JSONObject) {
        val o = pendingSettings()
        for (k in sent.keys().asSequence().toList()) {
            if (o.opt(k)?.toString() == sent.opt(k)?.toString()) o.remove(k)
        }
        sp.edit().putString("settings_pending", o.toString()).apply()
    }

    // Adopt the account's synced settings, except the keys in `skip`.
    // Returns the keys whose local value was changed.
    fun applyAccountSettings(s: JSONObject, skip: Set<String>): List<String> {
        val overridden = ArrayList<String>()
        val e = sp.edit()
        fun putF(key: String, v: Float) { if (!v.isNaN() && v != voiceRate) { e.putFloat("rate", v); overridden += key } }
        fun putS(key: String, v: String) { if (v.isNotBlank() && v != listChoice) { e.putString("list_choice", v); overridden += key } }
        fun putLvl(key: String, set: Set<String>) { e.putStringSet(key, set); overridden += key }
        fun levels(key: String): Set<String>? {
            val a = s.optJSONArray(key) ?: return null
            return (0 until a.length()).map { a.optString(it) }.filter { it in LEVELS }.toSet()
        }
        fun putB(key: String, v: Boolean) {
            val pref = SettingsSync.KEYS.getValue(key)
            if (!(sp.contains(pref) && sp.getBoolean(pref, !v) == v)) { e.putBoolean(pref, v); overridden += key }
        }
        for (k in SettingsSync.KEYS.keys) {
            if (!s.has(k) || s.isNull(k) || k in skip) continue
            when (k) {
                "voice_rate" -> putF(k, s.optDouble(k).toFloat())
                "speak_levels", "notify_levels" -> levels(k)?.let { if (it != (if (k == "speak_levels") speakLevels else notifyLevels)) putLvl(k, it) }
                "list_choice" -> putS(k, s.optString(k))
                "tone_enabled", "adaptive", "dev_speak", "glass", "drive_alerts", "loud_on_silent" -> putB(k, s.optBoolean(k))
            }
        }
        e.apply()
        return overridden
    }

    fun hasLocal(key: String): Boolean = SettingsSync.KEYS[key]?.let { sp.contains(it) } ?: false
    fun localValue(key: String): Any? = when (key) {
        "voice_rate" -> voiceRate
        "list_choice" -> listChoice
        "speak_levels" -> speakLevels
        "notify_levels" -> notifyLevels
        "tone_enabled" -> toneEnabled
        "loud_on_silent" -> loudOnSilent
        "adaptive" -> adaptive
        "drive_alerts" -> driveAlerts
        "glass" -> glass
        "dev_speak" -> devSpeak
        else -> null
    }

    companion object {
        const val DEFAULT_SERVER = "https://weather-primary.example"
        // Known servers.
        val KNOWN_SERVERS = listOf(
            "https://weather-primary.example",
            "https://weather-backup.example",
        )
        // True iff [url] is one of the known servers (case/trailing-slash tolerant).
        fun isKnownServer(url: String?): Boolean =
            url != null && url.trim().trimEnd('/').lowercase() in KNOWN_SERVERS
    }
}
