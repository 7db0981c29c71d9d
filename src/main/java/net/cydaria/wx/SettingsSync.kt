/*
 * Keeps account settings in step between this device and the server. Local edits are recorded as
 * pending in Prefs, and a debounced job on the IO scope sends them with flush. refresh pulls the
 * account's settings on that scope and posts applyFromServer to the main thread. applyFromServer
 * adopts server values except for keys still pending, queues local-only keys for upload and bumps
 * version.
 */
package net.cydaria.wx

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account-wide settings sync: queues local changes, sends them to the server and applies
 * settings pulled from the account.
 */
object SettingsSync {
    /** Synced setting key (as the server holds it) → the local preferences key. */
    val KEYS = mapOf(
        "glass" to "glass",
        "list_choice" to "list_choice",
        "speak_levels" to "speak_levels",
        "notify_levels" to "notify_levels",
        "voice_rate" to "rate",
        "tone_enabled" to "tone_enabled",
        "loud_on_silent" to "loud_on_silent",
        "adaptive" to "adaptive",
        "drive_alerts" to "drive_alerts",
        "dev_speak" to "dev_speak"
    )

    /** Bumped after a pull that actually changed settings, so screens observing it reload their values. */
    val version: MutableIntState = mutableIntStateOf(0)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The one debounce job; each queue call replaces it.
     */
    private var sendJob: Job? = null

    /** Record a changed setting locally and send it soon (debounced). */
    fun queue(prefs: Prefs, key: String, value: Any?) {
        prefs.addPendingSetting(key, value)
        // Cancelling the earlier wait collapses a burst into one send; edits 200 ms apart send
        // once, about 500 ms after the last.
        sendJob?.cancel()
        sendJob = scope.launch { delay(500); flush(prefs) }
    }

    /** Send all pending settings now; clears them only once the server confirms. */
    suspend fun flush(prefs: Prefs) {
        // Reads every pending entry, not just the latest key, so a cancelled debounce loses
        // nothing.
        val pending = prefs.pendingSettings()
        // With nothing pending or no token, entries stay queued for a later flush.
        if (pending.length() == 0 || prefs.token == null) return
        try {
            Api(prefs).saveSettings(pending)
            // Runs only if saveSettings returned without throwing, and is given the same snapshot
            // that was sent.
            prefs.clearPendingSettings(pending)
        } catch (_: Exception) {
            // Keep pending — retried on the next change or the next pull.
        }
    }

    /** Apply server settings: adopt non-pending synced settings, then push up any local values
     *  this device has that the account lacks. Returns the keys that changed. */
    fun applyFromServer(ctx: Context, prefs: Prefs, settings: JSONObject?): List<String> {
        if (settings == null) return emptyList()
        val pending = prefs.pendingSettings()
        // Pending keys are passed so server values do not overwrite local edits that have not been
        // sent yet.
        val changed = prefs.applyAccountSettings(settings, pending.keys().asSequence().toSet())
        // Checks each local key name in the server object; keys the server lacks but this device
        // holds become uploads.
        val unknownToServer = KEYS.keys.filter { !settings.has(it) && prefs.hasLocal(it) }
        unknownToServer.forEach { prefs.addPendingSetting(it, prefs.localValue(it)) }
        // Also retries entries left over from an earlier failed send.
        if (unknownToServer.isNotEmpty() || pending.length() > 0) scope.launch { flush(prefs) }
        if (changed.isNotEmpty()) {
            if ("glass" in changed) ThemeChoice.glass.value = prefs.glass
            if ("notify_levels" in changed) Push.register(ctx, true)
            if ("adaptive" in changed) WatchService.conditionsChanged()
            version.intValue++     // observers redraw with the fresh values
        }
        // Empty when nothing changed, so version stays put.
        return changed
    }

    /** Pull account settings and apply them on the main thread. */
    fun refresh(ctx: Context, prefs: Prefs) {
        scope.launch {
            try {
                val res = Api(prefs).settings()
                val serverSettings = res.optJSONObject("settings")
                // Posting here moves the Compose state writes and the side effects in
                // applyFromServer off the IO thread.
                Handler(Looper.getMainLooper()).post {
                    applyFromServer(ctx, prefs, serverSettings)
                }
            } catch (_: Exception) { /* keep local settings */ }
        }
    }

    /**
     * Convert a local setting value to a JSON-safe value: null becomes JSONObject.NULL, a Set
     * becomes a sorted JSONArray of strings, and Floats widen to Double.
     */
    fun toJson(v: Any?): Any = when {
        v == null -> JSONObject.NULL
        // Sorting gives a fixed order, so setOf("b", "a") always becomes ["a","b"].
        v is Set<*> -> JSONArray(v.map { it.toString() }.sorted())
        v is Float -> v.toDouble()
        else -> v
    }
}
