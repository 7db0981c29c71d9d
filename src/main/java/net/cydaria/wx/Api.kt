/*
 * The client of the app's server. request() builds a call on prefs.server that carries the
 * session token; execute() runs it and returns the reply's text, or throws ApiException with the
 * HTTP code and the server's own message. The calls below sit beside the app's `fun Api.x()`
 * extension files, written the same way: /api/... paths, JSON bodies, Dispatchers.IO for the
 * suspend ones and plain blocking calls for the *Blocking ones. objects() turns a JSON array into
 * its objects.
 */
package net.cydaria.wx

import android.location.Location
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Api(val prefs: Prefs) {

    /** A call on the saved server; carries the session token when signed in. */
    fun request(path: String): Request.Builder {
        val b = Request.Builder().url(prefs.server.trimEnd('/') + path)
        prefs.token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /** The reply's body; an error reply throws ApiException with its code and the server's message. */
    fun execute(req: Request): String = String(bytes(req), Charsets.UTF_8)

    private fun bytes(req: Request): ByteArray = client.newCall(req).execute().use { r ->
        val body = r.body?.bytes() ?: ByteArray(0)
        if (!r.isSuccessful) {
            // The server sends {"error": "..."}; anything else falls back to the status line.
            val msg = try { errorOf(JSONObject(String(body, Charsets.UTF_8))) } catch (_: Exception) { null }
            throw ApiException(r.code, msg ?: "Server answered ${r.code}")
        }
        body
    }

    private fun get(path: String): String = execute(request(path).get().build())
    private fun post(path: String, j: JSONObject): String =
        execute(request(path).post(j.toString().toRequestBody(JSON)).build())
    private fun put(path: String, j: JSONObject): String =
        execute(request(path).put(j.toString().toRequestBody(JSON)).build())
    private fun patch(path: String, j: JSONObject): String =
        execute(request(path).patch(j.toString().toRequestBody(JSON)).build())
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    // An empty reply reads as null.
    private fun objOrNull(s: String): JSONObject? = if (s.isBlank()) null else JSONObject(s)

    // ---------- account ----------
    suspend fun logout(): String = withContext(Dispatchers.IO) { post("/api/logout", JSONObject()) }

    /** The places screen's data: sites, lists, each place's status and the caller's own record. */
    suspend fun summary(): JSONObject = withContext(Dispatchers.IO) { JSONObject(get("/api/summary")) }

    suspend fun about(): JSONObject? = withContext(Dispatchers.IO) { objOrNull(get("/api/about")) }

    suspend fun whatsNew(build: Int): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(get("/api/whats-new?platform=android&build=$build"))
    }

    /** Ask a server the user typed for an account; returns the note it sends back. */
    suspend fun signup(server: String, body: JSONObject): String = withContext(Dispatchers.IO) {
        val base = server.trim().trimEnd('/')
        require(base.startsWith("https://")) { "The server address must start with https://" }
        val req = Request.Builder().url("$base/api/signup").post(body.toString().toRequestBody(JSON)).build()
        JSONObject(execute(req)).optString("note", "Thanks. We'll be in touch.")
    }

    /** Address completions from the saved server, or from [server] before sign-in. */
    suspend fun addressSuggest(value: String, server: String?): List<String> = withContext(Dispatchers.IO) {
        val path = "/api/address/suggest?q=" + enc(value)
        // Another server gets no session token.
        val b = if (server == null) request(path) else Request.Builder().url(server.trim().trimEnd('/') + path)
        val a = JSONObject(execute(b.get().build())).optJSONArray("suggestions") ?: JSONArray()
        (0 until a.length()).map { a.optString(it) }
    }

    // ---------- admin ----------
    suspend fun signups(): JSONArray? = withContext(Dispatchers.IO) {
        JSONObject(get("/api/admin/signups")).optJSONArray("signups")
    }

    /** Approve (through approveSignup) or reject a pending signup. */
    suspend fun decideSignup(id: Int, decision: String, username: String = "", role: String = "user"): JSONObject =
        if (decision == "approve") approveSignup(username, role, id.toString())
        else withContext(Dispatchers.IO) { JSONObject(post("/api/admin/signups/$id/$decision", JSONObject())) }

    suspend fun atera(): JSONObject = withContext(Dispatchers.IO) { JSONObject(get("/api/atera")) }
    suspend fun ateraSync(): JSONObject = withContext(Dispatchers.IO) { JSONObject(post("/api/atera/sync", JSONObject())) }

    // ---------- sites and lists ----------
    suspend fun deleteList(id: String): String = withContext(Dispatchers.IO) {
        post("/api/lists/" + enc(id) + "/delete", JSONObject())
    }

    suspend fun severeUs(): JSONObject = withContext(Dispatchers.IO) { JSONObject(get("/api/severe-us")) }

    // ---------- settings ----------
    suspend fun settings(): JSONObject = withContext(Dispatchers.IO) { JSONObject(get("/api/me/settings")) }
    suspend fun saveSettings(pending: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(put("/api/me/settings", pending))
    }

    suspend fun quiet(): JSONObject = withContext(Dispatchers.IO) { JSONObject(get("/api/me/quiet")) }
    /** Saves the quiet-hours schedule, or a snooze ({"snooze_hours": n}); returns what is stored. */
    suspend fun saveQuiet(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(put("/api/me/quiet", body))
    }

    suspend fun setTheme(theme: String): String = withContext(Dispatchers.IO) {
        patch("/api/me/profile", JSONObject().put("theme", theme))
    }
    suspend fun setMwSources(on: Boolean): String = withContext(Dispatchers.IO) {
        patch("/api/me/profile", JSONObject().put("mw_show_sources", on))
    }

    // ---------- alert types ----------
    /** {"types": [{id, title, on, scope, voice, ...}]} */
    suspend fun alertTypes(): JSONObject = withContext(Dispatchers.IO) { JSONObject(get("/api/me/alert-types")) }

    /** The main (weather) alert type on or off. */
    suspend fun saveAlertTypes(on: Boolean): JSONObject = saveAlertType("weather", on)

    suspend fun saveAlertTypeVoice(id: String, value: String): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(put("/api/me/alert-types", JSONObject().put("voice", JSONObject().put(id, value))))
    }

    /** One setting of one alert type; JSONObject.NULL puts it back to the default. */
    suspend fun setAlertSetting(id: String, key: String, value: Any): JSONObject = withContext(Dispatchers.IO) {
        val s = JSONObject().put(id, JSONObject().put(key, value))
        JSONObject(put("/api/me/alert-types", JSONObject().put("settings", s)))
    }

    /** An alert type on or off, with its scope when [where] is given; the reply says ok or error. */
    suspend fun setAlertToggle(id: String, on: Boolean, where: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val j = JSONObject().put(id, on)
        if (where != null) j.put("scope", JSONObject().put(id, where))
        JSONObject(put("/api/me/alert-types", j))
    }

    // ---------- reports ----------
    suspend fun postEvent(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(post("/api/events", body))
    }

    suspend fun uploadPhoto(id: String, data: ByteArray, png: Boolean): JSONObject = withContext(Dispatchers.IO) {
        val type = (if (png) "image/png" else "image/jpeg").toMediaType()
        JSONObject(execute(request("/api/events/" + enc(id) + "/photo").post(data.toRequestBody(type)).build()))
    }

    // ---------- this device: location, conditions, alerts, push ----------
    fun postLocationBlocking(lat: Double, lon: Double, accuracy: Float?): JSONObject? {
        val j = JSONObject().put("lat", lat).put("lon", lon).put("device_id", prefs.deviceId)
        if (accuracy != null) j.put("accuracy_m", accuracy.toDouble())
        return objOrNull(post("/api/me/location", j))
    }

    fun conditionsBlocking(): JSONObject? = objOrNull(get("/api/me/conditions?device_id=" + enc(prefs.deviceId)))

    /** Alerts changed after [since] (an ISO time), oldest first. */
    fun alertsSinceBlocking(since: String): JSONArray =
        JSONObject(get("/api/alerts/history?since=" + enc(since))).optJSONArray("alerts") ?: JSONArray()

    /** Tell the server this device got an alert, and by which path ("stream" or "push"). */
    fun ackAlertBlocking(id: String, via: String = "stream"): String =
        post("/api/alerts/" + enc(id) + "/ack", JSONObject().put("via", via).put("device_id", prefs.deviceId))

    fun registerPushBlocking(token: String): String = post("/api/push/register", JSONObject()
        .put("token", token).put("device_id", prefs.deviceId).put("platform", "android")
        .put("mode", prefs.deliveryMode).put("version", BuildConfig.VERSION_NAME)
        .put("notify_levels", JSONArray(prefs.notifyLevels.sorted())))

    fun pushMeBlocking(): JSONObject? = objOrNull(get("/api/push/me?device_id=" + enc(prefs.deviceId)))

    /** The user closed the app: the server stops watching this device. */
    fun closeDeviceBlocking(): String = post("/api/devices/close", JSONObject().put("device_id", prefs.deviceId))

    /** The live event stream; battery saver asks for alerts only. */
    fun streamRequest(alertsOnly: Boolean): Request = request(
        "/api/stream?device_id=" + enc(prefs.deviceId) + (if (alertsOnly) "&alerts_only=1" else "")
    ).header("Accept", "text/event-stream").get().build()

    // ---------- widgets ----------
    /** Where a widget looks: a saved place (a ZIP), or the device's own location for "here". */
    private fun widgetWhere(place: String, loc: Location?): String =
        "place=" + enc(place) + (if (loc != null) "&lat=${loc.latitude}&lon=${loc.longitude}" else "")

    fun widgetWeatherBlocking(place: String, loc: Location?): JSONObject =
        JSONObject(get("/api/widget/weather?" + widgetWhere(place, loc)))

    fun widgetRadarBlocking(place: String, loc: Location?, w: Int, h: Int, zoom: Int): ByteArray =
        bytes(request("/api/widget/radar?" + widgetWhere(place, loc) + "&w=$w&h=$h&z=$zoom").get().build())

    fun widgetBgBlocking(n: String, w: Int, h: Int, mood: String, fy: Double): ByteArray =
        bytes(request("/api/widget/bg?n=" + enc(n) + "&w=$w&h=$h&mood=" + enc(mood) + "&fy=$fy").get().build())

    companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()

        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

        /** The event stream's client: no read timeout, the stream stays open. */
        val streamClient: OkHttpClient = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()

        /** UTC ISO time [offsetMs] before now (a negative offset is in the future). */
        fun isoUtc(offsetMs: Long = 0): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(System.currentTimeMillis() - offsetMs))

        fun isOk(j: JSONObject): Boolean = j.optBoolean("ok", true) && errorOf(j) == null
        fun errorOf(j: JSONObject): String? =
            j.optString("error").takeIf { it.isNotBlank() && it != "null" }
    }
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped because
 * optJSONObject yields null for them.
 */
fun objects(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

@JvmName("objectsOf")
fun JSONArray?.objects(): List<JSONObject> = objects(this)
