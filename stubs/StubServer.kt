/*
 * Stand-in for the app's server, which can't be had here: a small working server on
 * https://localhost that answers every /api/... path the app's Api calls, each reply computed from
 * its own in-memory state (accounts and sessions, signups, sites and lists, each place's level,
 * alerts, reports, phones and push tokens, settings, quiet hours, verify answers, releases). It
 * serves HTTPS with a self-signed certificate for localhost that it makes at start with the JDK's
 * keytool, and writes a trust store file that the JVM running the app trusts through
 * javax.net.ssl.trustStore, so the app's own OkHttp code reaches it unchanged through the server
 * address the user types. The weather feeds behind the real server are replaced by stub-only
 * routes (/stub/...) and Kotlin methods that set a place's level or raise an alert, which then
 * reach the summary, the alert history and the live event stream. Its first account comes from
 * the settings wx.stub.user / wx.stub.password (or POST /stub/account), never from the app.
 */
package net.cydaria.wx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0, dir: File = File("target/stub")) {
    val trustStore = File(dir, "truststore.p12")
    private val keyStore = File(dir, "localhost.p12")
    private val server: HttpsServer
    val port: Int
    val url: String

    // ---------- state ----------
    class Account(
        var username: String, var password: String, var role: String, var mustChange: Boolean,
        var mfaCode: String?, var email: String,
    ) {
        val settings = JSONObject()
        var quiet = JSONObject()
        val types = HashMap<String, JSONObject>()      // alert type id -> the user's overrides
        val profile = JSONObject().put("theme", "dark").put("refresh_min", 15)
            .put("mw_show_sources", false).put("location_mode", "device")
    }
    class Stream(val user: String, val alertsOnly: Boolean) { val queue = LinkedBlockingQueue<String>() }

    private val lock = Any()
    val accounts = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, String>()             // token -> username
    private val mfaTokens = HashMap<String, String>()
    val signups = ArrayList<JSONObject>()
    val resets = ArrayList<JSONObject>()
    val sites = LinkedHashMap<String, JSONObject>()
    val lists = LinkedHashMap<String, JSONObject>()
    val places = HashMap<String, JSONObject>()           // place id -> auto status (level, hazard, ...)
    private val changes = HashMap<String, JSONObject>()
    val phones = LinkedHashMap<String, JSONObject>()     // "me-user-device" -> phone record
    val alerts = ArrayList<JSONObject>()
    private val archived = HashMap<String, MutableSet<String>>()   // alert id -> users
    private val deleted = HashMap<String, MutableSet<String>>()
    val events = ArrayList<JSONObject>()
    val photos = HashMap<String, Pair<String, ByteArray>>()
    val mpingTypes = linkedMapOf(1 to "Rain", 2 to "Snow", 3 to "Freezing Rain", 4 to "Hail: Pea (0.25 in.)",
        5 to "Hail: Quarter (1.00 in.)", 6 to "Wind: Trees uprooted", 7 to "Tornado (on ground)")   // id -> description
    val answers = HashMap<String, String>()              // "verify id|user" -> answer
    val atera = JSONObject().put("api_key_set", false).put("enabled", false)
    var release = JSONObject().put("build", 88).put("version", "1.0.88-alpha").put("notes", "")
    private val streams = CopyOnWriteArrayList<Stream>()
    private var seq = 0
    private val started = now()

    init {
        System.setProperty("java.awt.headless", "true")
        dir.mkdirs()
        makeCertificate()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("localhost", port), 50)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        this.port = server.address.port
        url = "https://localhost:${this.port}"
    }

    /** Makes this JVM trust the stub's certificate (the setting a separate app JVM gets with -D). */
    fun trustThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASS))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    fun stop() = server.stop(0)

    // A self-signed certificate for localhost, made once per folder with the JDK's keytool; the
    // trust store holds only that certificate.
    private fun makeCertificate() {
        if (keyStore.exists() && trustStore.exists()) return
        keyStore.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-storetype", "PKCS12", "-keystore", keyStore.path, "-storepass", String(PASS), "-keypass", String(PASS))
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASS) } }
        val ts = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        ts.setCertificateEntry("localhost", ks.getCertificate("localhost"))
        FileOutputStream(trustStore).use { ts.store(it, PASS) }
    }

    // ---------- stub-only controls (also at /stub/...) ----------
    fun addAccount(username: String, password: String, role: String = "user", mustChange: Boolean = false,
                   mfaCode: String? = null, email: String = ""): Account = synchronized(lock) {
        Account(username, password, role, mustChange, mfaCode, email).also { accounts[username] = it }
    }

    /** Sets a place's (a site's or a phone's) current level, as the weather feed would. */
    fun setLevel(id: String, level: String, hazard: String = "", summary: String = "", why: String = "",
                 extra: JSONObject = JSONObject()): JSONObject = synchronized(lock) {
        require(level in LEVELS) { "Unknown level: $level" }
        val old = auto(id)
        val a = JSONObject().put("level", level).put("hazard", hazard).put("checked_at", now())
            .put("summary", summary.ifBlank { if (level == "clear") "Nothing on radar near here." else "${LEVEL_NAMES[level]}: ${hazard.ifBlank { "storms nearby" }}." })
        for (k in extra.keys()) a.put(k, extra.get(k))
        places[id] = a
        if (old.optString("level") != level) changes[id] = JSONObject().put("from", old.optString("level"))
            .put("to", level).put("at", now()).put("why", why.ifBlank { hazard.ifBlank { "radar" } })
        emit(null, id, "status", JSONObject().put("id", id).put("level", level).put("auto", a))
        a
    }

    /** Raises an alert for a place; it sets the place's level and reaches history and streams. */
    fun raiseAlert(locationId: String, level: String, fields: JSONObject = JSONObject()): JSONObject = synchronized(lock) {
        val name = sites[locationId]?.optString("name") ?: phones[locationId]?.optString("name") ?: locationId
        val t = now()
        val a = JSONObject().put("id", "al-" + (++seq)).put("level", level).put("kind", "weather")
            .put("location_id", locationId).put("site_name", name).put("threat", LEVEL_PHRASES[level] ?: "Weather alert")
            .put("sent_at", t).put("_updated", t).put("source", "radar")
        for (k in fields.keys()) a.put(k, fields.get(k))
        setLevel(locationId, level, a.optString("threat"), why = "alert ${a.getString("id")}")
        alerts.add(a)
        emit(null, locationId, "alert", a)
        a
    }

    // ---------- HTTP ----------
    class Fail(val code: Int, msg: String) : Exception(msg)
    class Call(val ex: HttpExchange, val base: String) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').dec() to it.substringAfter('=', "").dec() }
        val bytes: ByteArray = ex.requestBody.readBytes()
        val json: JSONObject by lazy { try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (_: Exception) { JSONObject() } }
        var user: Account? = null
        var token: String? = null
        fun q(k: String): String = query[k] ?: ""
        fun qd(k: String): Double? = query[k]?.toDoubleOrNull()
        private fun String.dec() = URLDecoder.decode(this, "UTF-8")
    }

    private fun serve(ex: HttpExchange) {
        val c = try { Call(ex, "https://" + (ex.requestHeaders.getFirst("Host") ?: "localhost:$port")) }
            catch (e: Exception) { ex.close(); return }
        try {
            if (c.path == "/api/stream") return stream(c)
            val (type, body) = synchronized(lock) { route(c) }
            reply(ex, 200, type, body)
        } catch (e: Fail) {
            // The reason goes under both names the app reads: "error", and "message" (SignupScreen).
            reply(ex, e.code, JSON, JSONObject().put("error", e.message).put("message", e.message).toString().toByteArray())
        } catch (e: Exception) {
            reply(ex, 400, JSON, JSONObject().put("error", e.message ?: e.toString()).toString().toByteArray())
        }
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        try {
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        } catch (_: Exception) {
        } finally { ex.close() }
    }

    private fun me(c: Call): Account {
        val h = c.ex.requestHeaders
        val token = h.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: h.getFirst("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("wx_session=") }?.substringAfter('=')
        val u = sessions[token]?.let { accounts[it] } ?: throw Fail(401, "Please sign in again.")
        c.user = u
        c.token = token
        return u
    }
    private fun admin(c: Call): Account = me(c).also { if (it.role != "admin") throw Fail(403, "Admins only.") }

    private fun ok(j: JSONObject = JSONObject()) = JSON to j.put("ok", true).toString().toByteArray()
    private fun obj(j: JSONObject) = JSON to j.toString().toByteArray()

    private fun route(c: Call): Pair<String, ByteArray> {
        val s = c.path.trim('/').split('/')
        val b = c.json
        val m = c.method
        fun at(vararg p: String) = s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        return when {
            m == "GET" && !c.path.startsWith("/api/") && !c.path.startsWith("/stub/") -> page(c)
            // ---- stub-only ----
            m == "POST" && at("stub", "account") -> {
                val a = addAccount(b.getString("username"), b.getString("password"), b.optString("role", "user"),
                    b.optBoolean("must_change"), b.optString("mfa_code").ifBlank { null }, b.optString("email"))
                ok(JSONObject().put("username", a.username))
            }
            m == "POST" && at("stub", "level") -> ok(setLevel(b.getString("id"), b.getString("level"),
                b.optString("hazard"), b.optString("summary"), b.optString("why"), b.optJSONObject("extra") ?: JSONObject()))
            m == "POST" && at("stub", "alert") -> {
                val f = JSONObject(b.toString()); f.remove("location_id"); f.remove("level")
                obj(raiseAlert(b.getString("location_id"), b.getString("level"), f))
            }
            m == "POST" && at("stub", "release") -> { release = b; ok() }
            m == "POST" && at("stub", "atera") -> { for (k in b.keys()) atera.put(k, b.get(k)); ok() }
            m == "GET" && at("stub", "state") -> obj(state())
            // ---- sign-in and accounts ----
            m == "POST" && at("api", "login") -> login(b)
            m == "POST" && at("api", "login", "mfa") -> {
                val u = mfaTokens[b.optString("mfa_token")]?.let { accounts[it] } ?: throw Fail(401, "Sign-in expired. Start again.")
                if (b.optString("code") != u.mfaCode) throw Fail(401, "Wrong code.")
                mfaTokens.remove(b.optString("mfa_token"))
                session(u)
            }
            m == "POST" && at("api", "logout") -> { me(c); sessions.remove(c.token); ok() }
            m == "POST" && at("api", "password") -> {
                val u = me(c)
                if (b.optString("current") != u.password) throw Fail(403, "Your current password is wrong.")
                if (b.optString("new").length < 8) throw Fail(400, "Choose a password of at least 8 characters.")
                u.password = b.getString("new"); u.mustChange = false; ok()
            }
            // Nothing is emailed here, whatever the reply says. The request is only appended to
            // resets, with username null when no account's username, or email compared without
            // case, matches. The reply is the same either way, so a test reads resets to see which
            // account was found.
            m == "POST" && at("api", "password", "forgot") -> {
                val e = b.optString("email").trim()
                val u = accounts.values.firstOrNull { it.username == e || (it.email.isNotBlank() && it.email.equals(e, true)) }
                resets.add(JSONObject().put("email", e).put("username", u?.username ?: JSONObject.NULL).put("at", now()))
                ok(JSONObject().put("note", "If an account matches, we emailed it a link."))
            }
            m == "POST" && at("api", "me", "delete") -> {
                val u = me(c)
                if (b.optString("confirm") != "DELETE") throw Fail(400, "Type DELETE to confirm.")
                if (b.optString("password") != u.password) throw Fail(403, "Wrong password.")
                accounts.remove(u.username); sessions.values.removeAll { it == u.username }
                sites.values.removeAll { it.optBoolean("private") && it.optString("owner") == u.username }
                lists.values.removeAll { it.optString("owner") == u.username }
                phones.values.removeAll { it.optString("username") == u.username }
                ok()
            }
            m == "POST" && at("api", "signup") -> signup(b)
            m == "GET" && at("api", "admin", "signups") -> {
                admin(c); obj(JSONObject().put("signups", JSONArray(signups.reversed())))
            }
            m == "POST" && at("api", "admin", "signups", "*", "*") -> decide(admin(c), s[3], s[4], b)
            m == "GET" && at("api", "summary") -> obj(summary(me(c), c.base))
            m == "GET" && at("api", "about") -> obj(about(c.base))
            m == "GET" && at("api", "whats-new") -> {
                me(c)
                val newer = release.optInt("build") > (c.q("build").toIntOrNull() ?: 0)
                obj(JSONObject().put("latest", releaseJson(c.base))
                    .put("items", JSONArray().apply { if (newer) put(releaseJson(c.base)) }))
            }
            m == "POST" && at("api", "whats-new", "seen") -> { me(c).profile.put("whats_new_seen", b.optInt("build")); ok() }
            m == "GET" && at("api", "releases", "*") -> "application/vnd.android.package-archive" to apk(s[2].removeSuffix(".apk").toInt())
            m == "GET" && at("api", "address", "suggest") -> {
                val q = c.q("q").trim().lowercase()
                val known = (sites.values.map { it.optString("address") } + signups.map { it.optString("address") })
                    .filter { it.isNotBlank() && it.lowercase().contains(q) }
                val typed = listOfNotNull(match(c.q("q"))?.first)
                obj(JSONObject().put("suggestions", JSONArray((typed + known).distinct().take(5))))
            }
            // ---- sites, customers, lists ----
            m == "POST" && at("api", "sites") -> addSite(me(c), b, c.base)
            m == "PATCH" && at("api", "customers", "*") -> editSite(me(c), s[2], b, c.base)
            m == "POST" && at("api", "sites", "*", "delete") -> {
                val u = me(c)
                val site = sites[s[2]] ?: throw Fail(404, "No such site.")
                if (u.role != "admin" && !(site.optBoolean("private") && site.optString("owner") == u.username))
                    throw Fail(403, "Only an admin can delete a site.")
                if (b.optString("admin_password") != u.password) throw Fail(403, "Wrong admin password.")
                sites.remove(s[2]); lists.values.forEach { l -> l.put("site_ids", JSONArray(ids(l).filter { it != s[2] })) }
                ok()
            }
            m == "POST" && at("api", "lists") -> {
                val u = me(c)
                if (b.optString("name").isBlank()) throw Fail(400, "Give the list a name.")
                val l = JSONObject().put("id", "ls-" + (++seq)).put("name", b.getString("name").trim())
                    .put("site_ids", JSONArray(ids(b).filter { it in sites })).put("owner", u.username)
                lists[l.getString("id")] = l
                ok(JSONObject().put("list", l))
            }
            m == "POST" && at("api", "lists", "*", "delete") -> {
                val u = me(c)
                val l = lists[s[2]]?.takeIf { it.optString("owner") == u.username } ?: throw Fail(404, "No such list.")
                lists.remove(l.getString("id")); ok()
            }
            m == "GET" && at("api", "atera") -> { admin(c); obj(JSONObject(atera.toString())) }
            m == "POST" && at("api", "atera", "sync") -> { admin(c); obj(ateraSync()) }
            m == "GET" && at("api", "severe-us") -> { me(c); obj(severe()) }
            // ---- the user's settings ----
            m == "GET" && at("api", "me", "settings") -> obj(JSONObject().put("settings", me(c).settings))
            m == "PUT" && at("api", "me", "settings") -> {
                val u = me(c)
                for (k in b.keys()) u.settings.put(k, b.get(k))
                emit(u.username, null, "settings", JSONObject().put("keys", JSONArray(b.keys().asSequence().toList())))
                ok(JSONObject().put("settings", u.settings))
            }
            m == "GET" && at("api", "me", "quiet") -> obj(quiet(me(c)))
            m == "PUT" && at("api", "me", "quiet") -> saveQuiet(me(c), b)
            m == "PATCH" && at("api", "me", "profile") -> {
                val u = me(c)
                for (k in b.keys()) when (k) {
                    "refresh_min" -> b.getInt(k).let { if (it !in 1..1440) throw Fail(400, "Refresh must be 1 to 1440 minutes."); u.profile.put(k, it) }
                    "theme" -> u.profile.put(k, b.getString(k).ifBlank { throw Fail(400, "Pick a theme.") })
                    "mw_show_sources" -> u.profile.put(k, b.getBoolean(k))
                    else -> throw Fail(400, "Unknown setting: $k")
                }
                emit(u.username, null, "settings", JSONObject().put("keys", JSONArray(b.keys().asSequence().toList())))
                ok(JSONObject().put("me", meJson(u)))
            }
            m == "PUT" && at("api", "me", "location-mode") -> {
                val u = me(c)
                when (b.optString("mode")) {
                    "zip" -> {
                        val z = b.optString("zip").trim()
                        if (!Regex("\\d{5}").matches(z)) throw Fail(400, "Enter a 5-digit ZIP code.")
                        u.profile.put("location_mode", "zip").put("location_zip", z)
                    }
                    "device" -> u.profile.put("location_mode", "device").remove("location_zip")
                    else -> throw Fail(400, "Unknown location mode.")
                }
                obj(meJson(u))
            }
            m == "POST" && at("api", "me", "tour") -> {
                me(c).profile.put("tour", JSONObject().put("platform", b.optString("platform")).put("skipped", b.optBoolean("skipped")).put("at", now()))
                ok()
            }
            m == "GET" && at("api", "me", "alert-types") -> obj(JSONObject().put("types", types(me(c))))
            m == "PUT" && at("api", "me", "alert-types") -> saveTypes(me(c), b)
            // ---- this phone ----
            m == "POST" && at("api", "me", "location") -> {
                val u = me(c)
                val lat = b.getDouble("lat"); val lon = b.getDouble("lon")
                val p = phone(u, b.optString("device_id")).put("lat", lat).put("lon", lon).put("at", now()).put("closed", false)
                if (b.has("accuracy_m")) p.put("accuracy_m", b.getDouble("accuracy_m"))
                obj(conditions(u, lat, lon))
            }
            m == "GET" && at("api", "me", "conditions") -> {
                val u = me(c)
                val p = phones[phoneId(u.username, c.q("device_id"))]
                obj(if (p == null || !p.has("lat")) JSONObject() else conditions(u, p.getDouble("lat"), p.getDouble("lon")))
            }
            m == "GET" && at("api", "ahead") -> obj(ahead(me(c), c))
            m == "GET" && at("api", "devices") -> {
                val u = me(c); obj(JSONObject().put("devices", JSONArray(phones.values.filter { it.optString("username") == u.username })))
            }
            m == "POST" && at("api", "devices", "close") -> {
                val u = me(c); phone(u, b.optString("device_id")).put("closed", true).put("closed_at", now()); ok()
            }
            m == "POST" && at("api", "devices", "*", "remove") -> {
                val u = me(c)
                val id = s[2].let { URLDecoder.decode(it, "UTF-8") }
                val p = phones[id]?.takeIf { it.optString("username") == u.username || u.role == "admin" } ?: throw Fail(404, "No such phone.")
                phones.remove(p.getString("id")); places.remove(id); ok()
            }
            m == "POST" && at("api", "push", "register") -> {
                val u = me(c)
                if (b.optString("token").isBlank()) throw Fail(400, "No push token.")
                val p = phone(u, b.optString("device_id"))
                val push = (p.optJSONObject("push") ?: JSONObject()).put("token", b.getString("token"))
                    .put("mode", b.optString("mode")).put("version", b.optString("version"))
                    .put("notify_levels", b.optJSONArray("notify_levels") ?: JSONArray()).put("registered_at", now())
                p.put("push", push); ok()
            }
            m == "GET" && at("api", "push", "me") -> {
                val u = me(c); obj(phones[phoneId(u.username, c.q("device_id"))]?.optJSONObject("push") ?: JSONObject())
            }
            // ---- alerts ----
            m == "GET" && at("api", "alerts", "history") -> {
                val u = me(c)
                val mine = alerts.filter { visible(u, it.optString("location_id")) && u.username !in deleted[it.getString("id")].orEmpty() }
                    .sortedByDescending { it.optString("_updated") }
                val (arch, live) = mine.partition { u.username in archived[it.getString("id")].orEmpty() }
                obj(JSONObject().put("alerts", JSONArray(live.filter { it.optString("_updated") > c.q("since") }))
                    .put("archived", JSONArray(arch)).put("archived_count", arch.size))
            }
            m == "POST" && at("api", "alerts", "history") -> {
                val u = me(c)
                val ids = ids(b, "ids")
                val n = ids.count { id -> alerts.any { it.optString("id") == id } }
                when (b.optString("action")) {
                    "archive" -> ids.forEach { archived.getOrPut(it) { HashSet() }.add(u.username) }
                    "unarchive", "restore" -> ids.forEach { archived[it]?.remove(u.username) }
                    "delete" -> ids.forEach { deleted.getOrPut(it) { HashSet() }.add(u.username) }
                    else -> throw Fail(400, "Unknown action: ${b.optString("action")}")
                }
                ok(JSONObject().put("changed", n))
            }
            m == "POST" && at("api", "alerts", "*", "ack") -> {
                val u = me(c)
                val id = URLDecoder.decode(s[2], "UTF-8")
                val p = phone(u, b.optString("device_id"))
                if (id.startsWith("ptest-")) p.put("push", (p.optJSONObject("push") ?: JSONObject()).put("test_ok_at", now()))
                else {
                    val a = alerts.firstOrNull { it.optString("id") == id } ?: throw Fail(404, "No such alert.")
                    a.put("acks", (a.optJSONObject("acks") ?: JSONObject()).put(p.getString("id"), b.optString("via", "stream")))
                }
                ok()
            }
            // ---- reports ----
            m == "POST" && at("api", "events") -> postEvent(me(c), b)
            m == "GET" && at("api", "events") -> { val u = me(c); obj(JSONObject().put("events", JSONArray(reports(u, c.base)))) }
            m == "POST" && at("api", "events", "*", "photo") -> {
                val u = me(c)
                val e = events.firstOrNull { it.optString("id") == s[2] && it.optString("username") == u.username } ?: throw Fail(404, "No such report.")
                val type = c.ex.requestHeaders.getFirst("Content-Type")?.substringBefore(';') ?: ""
                if (!type.startsWith("image/") || c.bytes.isEmpty()) throw Fail(400, "Send a PNG or JPEG photo.")
                photos[e.getString("id")] = type to c.bytes
                e.put("has_photo", true)
                ok(JSONObject().put("photo_url", "${c.base}/api/events/${e.getString("id")}/photo"))
            }
            m == "GET" && at("api", "events", "*", "photo") -> { me(c); photos[s[2]] ?: throw Fail(404, "No photo.") }
            m == "GET" && at("api", "mping", "types") -> { me(c); obj(JSONObject().put("types", JSONArray(mpingTypes.map { (id, d) -> JSONObject().put("id", id).put("description", d) }))) }
            // ---- verify ----
            m == "GET" && at("api", "wxverify", "pending") -> obj(JSONObject().put("verify", verifyQuestion(me(c), c.qd("lat"), c.qd("lon")) ?: JSONObject.NULL))
            m == "POST" && at("api", "wxverify", "answer") -> {
                val u = me(c)
                val id = b.optString("id")
                if (alerts.none { "v-" + it.optString("id") == id }) throw Fail(404, "No such question.")
                val ans = b.optString("answer")
                if (ans !in listOf("yes", "no", "not_sure")) throw Fail(400, "Answer yes, no or not_sure.")
                answers["$id|${u.username}"] = ans
                val counts = JSONObject()
                for (k in listOf("yes", "no", "not_sure")) counts.put(k, answers.count { it.key.startsWith("$id|") && it.value == k })
                ok(JSONObject().put("answers", counts))
            }
            // ---- widgets ----
            m == "GET" && at("api", "widget", "weather") -> me(c).let { obj(widgetWeather(it, where(it, c))) }
            m == "GET" && at("api", "widget", "radar") -> "image/png" to radar(me(c), c)
            m == "GET" && at("api", "widget", "bg") -> { me(c); "image/png" to background(c) }
            else -> throw Fail(404, "No such path: ${c.method} ${c.path}")
        }
    }

    // ---------- sign-in ----------
    private fun login(b: JSONObject): Pair<String, ByteArray> {
        val u = accounts[b.optString("username").trim()]
        if (u == null || u.password != b.optString("password")) throw Fail(401, "Wrong username or password.")
        if (u.mfaCode != null) {
            val caps = b.optJSONArray("caps")
            if (caps == null || (0 until caps.length()).none { caps.optString(it) == "mfa" })
                throw Fail(400, "This account needs a verification code; update the app.")
            val t = token()
            mfaTokens[t] = u.username
            return obj(JSONObject().put("mfa_required", true).put("mfa_token", t).put("username", u.username))
        }
        return session(u)
    }

    private fun session(u: Account): Pair<String, ByteArray> {
        val t = token()
        sessions[t] = u.username
        return obj(JSONObject().put("token", t).put("username", u.username).put("role", u.role).put("must_change", u.mustChange))
    }

    // Two forms post here: sendSignup's (full_name, address, elapsed_ms; reads note) and
    // SignupScreen's (name, street, _t; reads message), so both names are read and both written.
    private fun signup(b: JSONObject): Pair<String, ByteArray> {
        val name = b.optString("full_name").ifBlank { b.optString("name") }.trim()
        if (name.isBlank()) throw Fail(400, "Enter your name.")
        if (b.optString("email").isBlank() && b.optString("phone").isBlank()) throw Fail(400, "Enter an email or a phone number.")
        val note = "Thanks, $name. An admin will review your request."
        // The hidden website field and a form sent in under three seconds mark a bot: accepted, not kept.
        if (b.optString("website").isNotBlank() || b.optLong("elapsed_ms", b.optLong("_t", 10_000)) < 3_000) return ok(JSONObject().put("note", note).put("message", note))
        val user = name.lowercase().replace(Regex("[^a-z0-9]+"), ".").trim('.').take(32)
        signups.add(JSONObject().put("id", signups.size + 1).put("full_name", name).put("email", b.optString("email"))
            .put("phone", b.optString("phone")).put("gmrs_call", b.optString("gmrs_call")).put("ham_call", b.optString("ham_call"))
            .put("address", b.optString("address").ifBlank { b.optString("street") }).put("status", "pending").put("submitted_at", now())
            .put("suggested_username", user))
        return ok(JSONObject().put("note", note).put("message", note))
    }

    private fun decide(by: Account, id: String, decision: String, b: JSONObject): Pair<String, ByteArray> {
        val r = signups.firstOrNull { it.optString("id") == id } ?: throw Fail(404, "No such request.")
        if (r.optString("status") != "pending") throw Fail(409, "Already ${r.optString("status")}.")
        return when (decision) {
            "reject" -> { r.put("status", "rejected").put("decided_by", by.username); ok() }
            "approve" -> {
                val name = b.optString("username").trim().lowercase()
                if (name.length < 3) throw Fail(400, "Usernames have at least 3 characters.")
                if (name in accounts) throw Fail(409, "That username is taken.")
                val role = b.optString("role", "user").takeIf { it == "user" || it == "admin" } ?: throw Fail(400, "Role is user or admin.")
                val temp = token().take(10)
                addAccount(name, temp, role, mustChange = true, email = r.optString("email"))
                r.put("status", "approved").put("username", name).put("decided_by", by.username)
                ok(JSONObject().put("username", name).put("temp_password", temp).put("emailed", false))
            }
            else -> throw Fail(404, "Unknown decision.")
        }
    }

    // ---------- sites ----------
    /** A typed address "matched": a house number and a street (or a 5-digit ZIP), tidied, with a point. */
    private fun match(address: String): Pair<String, DoubleArray>? {
        val a = address.trim().replace(Regex("\\s+"), " ")
        if (!Regex("\\d+ \\S.*").matches(a) && !Regex("\\d{5}").matches(a)) return null
        // Words are capitalised, and a state after a comma is upper-cased: "12 oak st, ames, ia" gives "12 Oak St, Ames, IA".
        val words = a.split(' ')
        val tidy = words.mapIndexed { i, w ->
            if (i > 0 && words[i - 1].endsWith(",") && w.length == 2) w.uppercase() else w.lowercase().replaceFirstChar { it.titlecase() }
        }.joinToString(" ")
        return tidy to point(tidy.lowercase())
    }

    private fun addSite(u: Account, b: JSONObject, base: String): Pair<String, ByteArray> {
        val name = b.optString("name").trim()
        if (name.isBlank()) throw Fail(400, "Give the site a name.")
        val (addr, pt) = match(b.optString("address")) ?: throw Fail(400, "Couldn't find that address. Try the street number and name.")
        val id = "s-" + (++seq)
        val site = JSONObject().put("id", id).put("name", name).put("address", addr).put("matched_address", addr)
            .put("lat", pt[0]).put("lon", pt[1]).put("notes", b.optString("notes")).put("private", b.optBoolean("private"))
            .put("active", true).put("owner", u.username).put("atera_linked", false).put("created_at", now())
            .put("links", JSONObject().put("forecast", "$base/forecast?lat=${pt[0]}&lon=${pt[1]}"))
        b.optJSONObject("radio")?.let { site.put("radio", radio(it)) }
        sites[id] = site
        return ok(JSONObject().put("id", id).put("matched_address", addr).put("site", site))
    }

    // The site's radio block as the card reads it: calls from the call signs, with a QRZ link.
    private fun radio(r: JSONObject): JSONObject {
        val calls = JSONArray()
        for ((svc, key) in listOf("HAM" to "ham_call", "GMRS" to "gmrs_call")) r.optString(key).takeIf { it.isNotBlank() }?.let {
            calls.put(JSONObject().put("service", svc).put("call", it).put("qrz", "https://www.qrz.com/db/$it"))
        }
        return JSONObject(r.toString()).put("calls", calls)
    }

    private fun editSite(u: Account, id: String, b: JSONObject, base: String): Pair<String, ByteArray> {
        val site = sites[URLDecoder.decode(id, "UTF-8")] ?: throw Fail(404, "No such site.")
        if (!canEdit(u, site)) throw Fail(403, "You can't edit this site.")
        for (k in listOf("name", "address", "contact", "phone", "email", "website", "notes")) {
            if (!b.has(k) || b.optBoolean("atera_$k")) continue
            if (k == "address") {
                val (addr, pt) = match(b.optString(k)) ?: throw Fail(400, "Couldn't find that address.")
                site.put("address", addr).put("matched_address", addr).put("lat", pt[0]).put("lon", pt[1])
                    .put("links", JSONObject().put("forecast", "$base/forecast?lat=${pt[0]}&lon=${pt[1]}"))
            } else if (k == "name" && b.optString(k).isBlank()) throw Fail(400, "Give the site a name.")
            else site.put(k, b.optString(k))
        }
        b.optJSONArray("use_atera")?.let { site.put("use_atera", it) }
        return ok(JSONObject().put("site", site))
    }

    private fun canEdit(u: Account, site: JSONObject) = u.role == "admin" || site.optString("owner") == u.username
    private fun visibleSite(u: Account, site: JSONObject) = !site.optBoolean("private") || site.optString("owner") == u.username
    private fun visible(u: Account, placeId: String): Boolean =
        sites[placeId]?.let { visibleSite(u, it) } ?: (phones[placeId]?.optString("username") == u.username)

    private fun ids(j: JSONObject, key: String = "site_ids"): List<String> =
        j.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

    private fun auto(id: String): JSONObject = JSONObject((places[id] ?: JSONObject().put("level", "clear")
        .put("summary", "Nothing on radar near here.").put("checked_at", started)).toString())

    private fun summary(u: Account, base: String): JSONObject {
        val mySites = sites.values.filter { visibleSite(u, it) }
        val myPhones = phones.values.filter { it.optString("username") == u.username }
        val status = JSONArray()
        for (p in mySites + myPhones) {
            val id = p.getString("id")
            val st = JSONObject().put("id", id).put("name", p.optString("name")).put("auto", auto(id)).put("claude", JSONObject())
            if (p.has("lat")) st.put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon"))
            changes[id]?.let { st.put("change", it) }
            p.optJSONObject("radio")?.let { st.put("radio", it) }
            status.put(st)
        }
        return JSONObject().put("me", meJson(u))
            .put("sites", JSONArray(mySites.map { JSONObject(it.toString()).put("can_edit", canEdit(u, it)) }))
            .put("lists", JSONArray(lists.values.filter { it.optString("owner") == u.username }.map { JSONObject(it.toString()).put("site_count", ids(it).size) }))
            .put("moving", JSONArray(myPhones)).put("status", status)
            .put("reports", JSONArray(reports(u, base))).put("updated_at", now())
    }

    private fun meJson(u: Account): JSONObject {
        val j = JSONObject(u.profile.toString()).put("username", u.username).put("role", u.role)
            .put("must_change", u.mustChange).put("email", u.email)
        val zip = u.profile.optString("location_zip")
        if (zip.isBlank()) j.put("location_zip", JSONObject.NULL)
        else point(zip).let { j.put("zip_center", JSONObject().put("lat", it[0]).put("lon", it[1]).put("radius_mi", 1.0)) }
        return j
    }

    private fun reports(u: Account, base: String): List<JSONObject> = events.filter { it.optString("username") == u.username }
        .reversed().map { e ->
            JSONObject(e.toString()).apply { if (optBoolean("has_photo")) put("photo_url", "$base/api/events/${e.getString("id")}/photo") }
        }

    // ---------- settings ----------
    private fun quiet(u: Account): JSONObject {
        val until = u.quiet.optString("snooze_until")
        if (until.isNotBlank() && until < now()) u.quiet.remove("snooze_until")
        return u.quiet
    }

    private fun saveQuiet(u: Account, b: JSONObject): Pair<String, ByteArray> {
        if (b.has("snooze_hours")) {
            val h = b.getInt("snooze_hours")
            if (h !in 0..24) throw Fail(400, "Snooze is 0 to 24 hours.")
            if (h == 0) u.quiet.remove("snooze_until") else u.quiet.put("snooze_until", now(-h * 3_600_000L))
        } else {
            for (k in listOf("start", "end")) if (b.has(k) && !Regex("\\d{2}:\\d{2}").matches(b.getString(k))) throw Fail(400, "Times are HH:MM.")
            val keep = u.quiet.opt("snooze_until")
            u.quiet = JSONObject(b.toString()).also { if (keep != null) it.put("snooze_until", keep) }
        }
        emit(u.username, null, "quiet", quiet(u))
        return obj(quiet(u))
    }

    private fun types(u: Account): JSONArray = JSONArray(TYPES.map { (id, title, on) ->
        val t = JSONObject().put("id", id).put("title", title).put("on", on).put("scope", "near")
        u.types[id]?.let { o -> for (k in o.keys()) t.put(k, o.get(k)) }
        t
    })

    private fun saveTypes(u: Account, b: JSONObject): Pair<String, ByteArray> {
        val known = TYPES.map { it.first }
        fun type(id: String) = if (id in known) u.types.getOrPut(id) { JSONObject() } else throw Fail(400, "No such alert type: $id")
        for (k in b.keys()) when (k) {
            "scope" -> b.getJSONObject(k).let { o -> for (id in o.keys()) {
                val w = o.getString(id); if (w !in listOf("near", "us", "world")) throw Fail(400, "Unknown scope: $w")
                type(id).put("scope", w) } }
            "voice" -> b.getJSONObject(k).let { o -> for (id in o.keys()) type(id).put("voice", o.getString(id)) }
            "settings" -> b.getJSONObject(k).let { o -> for (id in o.keys()) o.getJSONObject(id).let { kv ->
                for (key in kv.keys()) if (kv.isNull(key)) type(id).remove(key) else type(id).put(key, kv.get(key)) } }
            else -> type(k).put("on", b.optBoolean(k))
        }
        emit(u.username, null, "settings", JSONObject().put("keys", JSONArray().put("alert_types")))
        return ok(JSONObject().put("types", types(u)))
    }

    // ---------- this phone and conditions ----------
    private fun phoneId(user: String, device: String) =
        "me-$user-" + Regex("[^a-z0-9_-]").replace(device.lowercase(Locale.ROOT), "").take(40)

    private fun phone(u: Account, device: String): JSONObject {
        if (device.isBlank()) throw Fail(400, "No device id.")
        val id = phoneId(u.username, device)
        return phones.getOrPut(id) {
            JSONObject().put("id", id).put("username", u.username).put("device_id", device)
                .put("name", "${u.username}'s phone").put("created_at", now())
        }
    }

    /** Places the user sees with their level and distance from a point, nearest first. */
    private fun near(u: Account, lat: Double, lon: Double): List<Triple<JSONObject, JSONObject, Double>> =
        (sites.values.filter { visibleSite(u, it) } + phones.values.filter { it.optString("username") == u.username })
            .filter { it.has("lat") }
            .map { Triple(it, auto(it.getString("id")), miles(lat, lon, it.getDouble("lat"), it.getDouble("lon"))) }
            .sortedBy { it.third }

    private fun conditions(u: Account, lat: Double, lon: Double): JSONObject {
        val around = near(u, lat, lon).filter { it.second.optString("level") != "clear" }
        val worst = around.filter { it.third <= 25 }.maxByOrNull { rank(it.second.optString("level")) }
        val lvl = worst?.second?.optString("level") ?: "clear"
        val j = JSONObject().put("level", lvl).put("checked_at", now())
            .put("severe_near", rank(lvl) >= rank("severe"))
            .put("fast", rank(lvl) >= rank("severe") || around.any { it.third <= 10 && rank(it.second.optString("level")) >= rank("threat") })
            .put("calm", around.none { it.third <= 100 })
        if (worst != null) {
            j.put("headline", "${LEVEL_NAMES[lvl]} near ${worst.first.optString("name")} (${worst.third.roundToInt()} mi)")
            worst.second.optString("badge").takeIf { it.isNotBlank() }?.let { j.put("badge", it) }
        }
        return j
    }

    // The road ahead while driving: places at threat or worse within half an hour's drive, within
    // 45 degrees of the heading.
    private fun ahead(u: Account, c: Call): JSONObject {
        val lat = c.qd("lat") ?: throw Fail(400, "Location needed."); val lon = c.qd("lon") ?: throw Fail(400, "Location needed.")
        val heading = c.qd("heading") ?: 0.0; val reach = (c.qd("mph") ?: 30.0) / 2
        val hit = near(u, lat, lon).filter { (p, a, d) ->
            val diff = Math.floorMod((bearing(lat, lon, p.getDouble("lat"), p.getDouble("lon")) - heading).roundToInt() + 540, 360) - 180
            d <= reach && Math.abs(diff) <= 45 && rank(a.optString("level")) >= rank("threat")
        }.maxByOrNull { rank(it.second.optString("level")) }
            ?: return JSONObject().put("ahead", false)
        return JSONObject().put("ahead", true).put("level", hit.second.optString("level")).put("place", hit.first.optString("name"))
            .put("hazard", hit.second.optString("hazard")).put("distance_mi", hit.third.roundToInt())
            .put("text", "Severe weather possible ahead")
    }

    /**
     * Nothing outside this server is read, so the counts cover only this server's own places and
     * reports. Warnings are places at severe or extreme, and watches are places at watch or
     * threat. Tornado warnings are places whose hazard mentions a tornado, at any level. Reports
     * are the distinct places reported in the last 2 hours.
     */
    private fun severe(): JSONObject {
        val lv = places.values.map { it.optString("level") }
        val cutoff = now(2 * 3_600_000L)
        return JSONObject().put("report_hours", 2).put("counts", JSONObject()
            .put("warnings", lv.count { rank(it) >= rank("severe") })
            .put("tornado_warnings", places.values.count { it.optString("hazard").contains("tornado", true) })
            .put("watches", lv.count { it == "watch" || it == "threat" })
            .put("reports", events.filter { it.optString("created_at") > cutoff }.map { it.optString("location_id").ifBlank { "${it.optDouble("lat")},${it.optDouble("lon")}" } }.distinct().size))
    }

    private fun postEvent(u: Account, b: JSONObject): Pair<String, ByteArray> {
        if (b.optString("type").isBlank()) throw Fail(400, "Pick what you saw.")
        val site = sites[b.optString("location_id")]
        if (!b.has("lat") && site == null) throw Fail(400, "A report needs a location.")
        val e = JSONObject(b.toString()).put("id", "ev-" + (++seq)).put("username", u.username).put("created_at", now())
        if (!b.has("lat")) e.put("lat", site!!.getDouble("lat")).put("lon", site.getDouble("lon"))
        site?.let { e.put("site_name", it.optString("name")) }
        events.add(e)
        if (b.optString("type") == "Nothing developed") alerts.lastOrNull {
            it.optString("location_id") == b.optString("location_id") && it.optString("kind") == "development"
        }?.let { it.put("misses", it.optInt("misses") + 1) }
        val r = JSONObject().put("id", e.getString("id"))
        // mPING itself isn't reached from here: a known type counts as sent, and the event keeps its status.
        if (b.has("mping_description_id")) {
            if (b.optInt("mping_description_id") in mpingTypes) r.put("mping_status", "sent")
            else r.put("mping_status", "error").put("mping_error", "unknown mPING type ${b.opt("mping_description_id")}")
            e.put("mping_status", r.getString("mping_status"))
        }
        return ok(r)
    }

    private fun verifyQuestion(u: Account, lat: Double?, lon: Double?): JSONObject? {
        val since = now(6 * 3_600_000L)
        val a = alerts.lastOrNull { al ->
            val place = sites[al.optString("location_id")] ?: phones[al.optString("location_id")]
            al.optString("sent_at") > since && visible(u, al.optString("location_id")) &&
                "v-${al.optString("id")}|${u.username}" !in answers &&
                (lat == null || lon == null || place == null || !place.has("lat") ||
                    miles(lat, lon, place.getDouble("lat"), place.getDouble("lon")) <= 50)
        } ?: return null
        return JSONObject().put("id", "v-" + a.getString("id")).put("alert_id", a.getString("id"))
            .put("question", "Is there ${a.optString("threat").lowercase().ifBlank { "bad weather" }} at ${a.optString("site_name")} right now?")
            .put("options", JSONArray().put(JSONObject().put("value", "yes").put("label", "Yes, I see it"))
                .put(JSONObject().put("value", "no").put("label", "No, it's calm")))
    }

    // ---------- releases, about, pages ----------
    private fun apk(build: Int): ByteArray = "stand-in release $build of net.cydaria.wx".toByteArray()
    /**
     * The apk bytes are a short text naming the build, not an Android package, yet
     * /api/releases/<n>.apk serves them as application/vnd.android.package-archive. The sha is
     * SHA-256 over those same bytes, so a download checked against it still matches.
     */
    private fun releaseJson(base: String): JSONObject {
        val n = release.optInt("build")
        val sha = MessageDigest.getInstance("SHA-256").digest(apk(n)).joinToString("") { "%02x".format(it) }
        return JSONObject(release.toString()).put("apk", "$base/api/releases/$n.apk").put("sha", sha).put("url", "$base/download")
    }

    private fun about(base: String) = JSONObject().put("company", "Cydaria Weather").put("items", JSONArray()
        .put(JSONObject().put("icon", "globe").put("title", "Website").put("subtitle", base.removePrefix("https://")).put("url", "$base/").put("enabled", true))
        .put(JSONObject().put("icon", "help").put("title", "Help").put("subtitle", "How alerts work").put("url", "$base/help").put("enabled", true))
        .put(JSONObject().put("icon", "mail").put("title", "Support").put("subtitle", "support@localhost").put("url", "mailto:support@localhost").put("enabled", true))
        .put(JSONObject().put("icon", "shield").put("title", "Privacy").put("subtitle", "Coming soon").put("url", JSONObject.NULL).put("enabled", false)))

    // A manual import. No Atera account is reachable here, so it checks the shared sites and adds none.
    private fun ateraSync(): JSONObject {
        if (!atera.optBoolean("api_key_set")) throw Fail(400, "Add the Atera API key on the website first.")
        val n = sites.values.count { !it.optBoolean("private") }
        atera.put("last_sync", now()).put("last_result", JSONObject().put("trigger", "manual").put("customers", n)
            .put("summary", "Checked $n customers; nothing new.").put("skipped", JSONArray()))
        return JSONObject(atera.toString())
    }

    /**
     * Every GET outside /api/ and /stub/ gets this one small page, including the forecast, help
     * and download links handed out elsewhere. Only its title and heading change with the path.
     */
    private fun page(c: Call): Pair<String, ByteArray> {
        val who = c.ex.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("wx_session=") }?.substringAfter('=')?.let { sessions[it] }
        val html = "<!doctype html><html><head><title>Weather (stand-in) ${c.path}</title></head><body>" +
            "<h1>${c.path}</h1><p>${if (who != null) "Signed in as $who" else "Not signed in"}</p>" +
            (who?.let { accounts[it] }?.takeIf { c.q("place").isNotBlank() }?.let { placeWeather(it, c) } ?: "") + "</body></html>"
        return "text/html; charset=utf-8" to html.toByteArray()
    }

    /** My Weather's page body: the place's current weather as the widgets get it; "here" is the phone's last posted fix. */
    private fun placeWeather(u: Account, c: Call): String {
        val at = if (c.q("place") != "here") runCatching { where(u, c) }.getOrNull()
            else phones.values.filter { it.optString("username") == u.username && it.has("lat") }.maxByOrNull { it.optString("at") }
                ?.let { "My location" to doubleArrayOf(it.getDouble("lat"), it.getDouble("lon")) }
        val w = at?.let { widgetWeather(u, it) } ?: return "<p>No weather for this place yet.</p>"
        return "<section id=\"weather\"><h2>${w.getString("place")}</h2><p>${w.getInt("temp_f")}°F ${w.getString("text")}</p>" +
            "<p>Feels like ${w.getInt("feels_f")}°F · High ${w.getInt("high_f")}°F · Low ${w.getInt("low_f")}°F · Rain ${w.getInt("rain_pct")}%</p>" +
            (w.optJSONObject("warning")?.let { "<p><strong>${it.getString("event")}</strong></p>" } ?: "") + "</section>"
    }

    fun state(): JSONObject = synchronized(lock) {
        JSONObject().put("accounts", JSONArray(accounts.values.map { JSONObject().put("username", it.username)
            .put("role", it.role).put("must_change", it.mustChange).put("settings", it.settings).put("quiet", it.quiet)
            .put("profile", it.profile).put("types", JSONObject(it.types as Map<*, *>)) }))
            .put("sessions", sessions.size).put("signups", JSONArray(signups)).put("resets", JSONArray(resets))
            .put("sites", JSONArray(sites.values)).put("lists", JSONArray(lists.values)).put("places", JSONObject(places as Map<*, *>))
            .put("phones", JSONArray(phones.values)).put("alerts", JSONArray(alerts)).put("events", JSONArray(events))
            .put("answers", JSONObject(answers as Map<*, *>))
    }

    // ---------- widgets ----------
    private fun where(u: Account, c: Call): Pair<String, DoubleArray> {
        val place = c.q("place")
        val lat = c.qd("lat"); val lon = c.qd("lon")
        return when {
            lat != null && lon != null -> (if (place == "here" || place.isBlank()) "My location" else place) to doubleArrayOf(lat, lon)
            Regex("\\d{5}").matches(place) -> "ZIP $place" to point(place)
            sites[place]?.takeIf { visibleSite(u, it) } != null -> sites[place]!!.let { it.getString("name") to doubleArrayOf(it.getDouble("lat"), it.getDouble("lon")) }
            else -> throw Fail(400, "Location unknown for this widget.")
        }
    }

    /**
     * No forecast is fetched. The temperature is a formula of latitude, the hour in Chicago time
     * and r, the worst level within 25 miles, from 0 for clear to 4 for extreme. For example,
     * latitude 40 at 9 o'clock with all clear gives 88 - 24 + 0 - 0 = 64°F. Sky kind, text and
     * rain chance are all picked by r.
     */
    private fun widgetWeather(u: Account, at: Pair<String, DoubleArray>): JSONObject {
        val (label, pt) = at
        val around = near(u, pt[0], pt[1]).filter { it.third <= 25 }
        val worst = around.maxByOrNull { rank(it.second.optString("level")) }
        val r = rank(worst?.second?.optString("level") ?: "clear")
        val cal = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"))
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        fun temp(h: Int) = (88 - (pt[0] - 25) * 1.6 + 8 * sin((h - 9) / 24.0 * 2 * Math.PI) - r * 3).roundToInt()
        val kinds = listOf("clear", "cloudy", "rain", "thunder", "thunder")
        val kind = if (r == 0 && hour % 3 == 0) "partly" else kinds[r]
        val day = hour in 6..19
        val hours = JSONArray()
        for (i in 1..6) {
            val h = (hour + i) % 24
            hours.put(JSONObject().put("time", "${if (h % 12 == 0) 12 else h % 12} ${if (h < 12) "AM" else "PM"}")
                .put("kind", kinds[maxOf(0, r - i / 3)]).put("is_day", h in 6..19).put("temp_f", temp(h)))
        }
        val warns = around.filter { rank(it.second.optString("level")) >= rank("threat") }
        val j = JSONObject().put("place", label).put("lat", pt[0]).put("lon", pt[1]).put("is_day", day)
            .put("temp_f", temp(hour)).put("feels_f", temp(hour) + 2).put("high_f", temp(15)).put("low_f", temp(4))
            .put("kind", kind).put("text", listOf("Clear", "Cloudy", "Rain", "Thunderstorms", "Severe storms")[r])
            .put("rain_pct", listOf(0, 20, 60, 80, 90)[r]).put("hours", hours).put("warnings_n", warns.size)
            .put("next_min", if (warns.isEmpty()) 30 else 15).put("radar_time", now())
            .put("bg", JSONObject().put("key", "$kind-${if (day) "day" else "night"}").put("n", kind)
                .put("mood", if (day) "day" else "night").put("fy", if (day) 0.3 else 0.2))
        warns.maxByOrNull { rank(it.second.optString("level")) }?.let { (p, a, _) ->
            j.put("warning", JSONObject().put("event", a.optString("hazard").ifBlank { "${LEVEL_NAMES[a.optString("level")]} near ${p.optString("name")}" })
                .put("level", (rank(a.optString("level")) - 1).coerceIn(1, 3)))
        }
        return j
    }

    private fun size(c: Call) = (c.q("w").toIntOrNull() ?: 300).coerceIn(16, 1600) to (c.q("h").toIntOrNull() ?: 300).coerceIn(16, 1600)

    /** The radar picture: the places around the point, each as a blot of its level's colour. */
    private fun radar(u: Account, c: Call): ByteArray {
        val (_, pt) = where(u, c)
        val (w, h) = size(c)
        val span = 50.0 * Math.pow(2.0, 8.0 - (c.q("z").toIntOrNull() ?: 8))   // miles across the width
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0x0B1A2A); g.fillRect(0, 0, w, h)
        g.color = Color(0x2A4058); g.stroke = BasicStroke(1f)
        for (ring in 1..3) { val r = ring * w / 6; g.drawOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r) }
        for ((p, a, _) in near(u, pt[0], pt[1])) {
            val x = w / 2 + ((p.getDouble("lon") - pt[1]) * 53 / span * w).roundToInt()
            val y = h / 2 - ((p.getDouble("lat") - pt[0]) * 69 / span * w).roundToInt()
            val lr = rank(a.optString("level"))
            g.color = if (lr == 0) Color(0x556677) else Color(LEVEL_RGB[a.optString("level")] ?: 0x777777)
            val r = 3 + lr * w / 40
            g.fillOval(x - r, y - r, 2 * r, 2 * r)
        }
        g.color = Color.WHITE; g.drawLine(w / 2 - 5, h / 2, w / 2 + 5, h / 2); g.drawLine(w / 2, h / 2 - 5, w / 2, h / 2 + 5)
        g.dispose()
        return png(img)
    }

    /** A widget background: a sky gradient for the kind of weather and the time of day, with a sun or moon at fy. */
    private fun background(c: Call): ByteArray {
        val (w, h) = size(c)
        val night = c.q("mood") == "night"
        val (top, bottom) = when (c.q("n")) {
            "clear", "partly" -> if (night) 0x0B1640 to 0x23305E else 0x2E7BD6 to 0x9CCBF2
            "thunder" -> 0x2B2540 to 0x5A5470
            "rain", "drizzle", "sleet" -> 0x3C4A5A to 0x7A8896
            else -> if (night) 0x1C2430 to 0x3A4656 else 0x7D8EA0 to 0xC4CED8
        }
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, Color(top), 0f, h.toFloat(), Color(bottom)); g.fillRect(0, 0, w, h)
        if (c.q("n") in listOf("clear", "partly")) {
            val r = h / 6
            val y = ((c.q("fy").toDoubleOrNull() ?: 0.5) * h).roundToInt()
            g.color = if (night) Color(0xE8E8F0) else Color(0xFFD75E)
            g.fillOval(w * 3 / 4 - r, y - r, 2 * r, 2 * r)
        }
        g.dispose()
        return png(img)
    }

    private fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    // ---------- the live event stream ----------
    private fun emit(user: String?, placeId: String?, type: String, data: JSONObject) {
        val msg = "event: $type\ndata: " + JSONObject().put("type", type).put("data", data).toString() + "\n\n"
        for (s in streams) {
            if (user != null && s.user != user) continue
            if (placeId != null && accounts[s.user]?.let { visible(it, placeId) } != true) continue
            if (s.alertsOnly && type != "alert") continue
            s.queue.add(msg)
        }
    }

    private fun stream(c: Call) {
        val st = synchronized(lock) { Stream(me(c).username, c.q("alerts_only") == "1") }
        val ex = c.ex
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        streams.add(st)
        try {
            val out = ex.responseBody
            out.write(("event: hello\ndata: " + JSONObject().put("user", st.user).put("at", now()) + "\n\n").toByteArray()); out.flush()
            while (true) {
                // A comment line every 15 s finds a client that went away.
                val m = st.queue.poll(15, TimeUnit.SECONDS) ?: ": keep-alive\n\n"
                out.write(m.toByteArray()); out.flush()
            }
        } catch (_: Exception) {
        } finally {
            streams.remove(st)
            ex.close()
        }
    }

    companion object {
        private val PASS = "changeit".toCharArray()
        private const val JSON = "application/json; charset=utf-8"
        val LEVELS = listOf("clear", "watch", "threat", "severe", "extreme")
        private val LEVEL_NAMES = mapOf("clear" to "All clear", "watch" to "Watching", "threat" to "Threat",
            "severe" to "Severe", "extreme" to "Extreme")
        private val LEVEL_PHRASES = mapOf("watch" to "Watching weather in your area",
            "threat" to "Possible weather impacting your area", "severe" to "Severe weather impacting your area",
            "extreme" to "Possible extreme weather impacting your area")
        private val LEVEL_RGB = mapOf("watch" to 0xC99A06, "threat" to 0xD9661F, "severe" to 0xC62A2A, "extreme" to 0xA1209A)
        /** The alert types a user can turn on or off: id, title, on by default. */
        val TYPES = listOf(
            Triple("weather", "Weather alerts for my places and phones", true),
            Triple("development", "Possible thunderstorm development", true),
            Triple("faa", "FAA ground stops and ATC issues", false),
            Triple("aircraft", "Aircraft emergencies", false),
            Triple("ships", "Ships in distress", false),
            Triple("platforms", "Distress near offshore oil & gas platforms", false),
        )
        private val random = SecureRandom()

        fun rank(level: String) = LEVELS.indexOf(level).coerceAtLeast(0)
        fun token(): String = ByteArray(18).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** UTC ISO time [offsetMs] before now, in the app's own format (Api.isoUtc). */
        fun now(offsetMs: Long = 0): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - offsetMs))

        /** A fixed point in the continental U.S. for an address or ZIP (the stand-in's geocoder). */
        fun point(key: String): DoubleArray = doubleArrayOf(
            (30_000 + Math.floorMod(key.hashCode(), 15000)) / 1000.0,
            (-100_000 + Math.floorMod(key.reversed().hashCode(), 20000)) / 1000.0,
        )

        fun miles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
            val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1)
            val a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
            return 3958.8 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }

        fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2); val dl = Math.toRadians(lon2 - lon1)
            val y = sin(dl) * cos(p2); val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }
    }
}

/**
 * Starts the stand-in server. Settings (system properties or the same names in upper case with
 * underscores as environment variables): wx.stub.port (default 8443), wx.stub.dir (certificate
 * and trust store, default target/stub), wx.stub.user and wx.stub.password (the first account),
 * wx.stub.role (its role, default admin).
 */
fun main() {
    fun setting(k: String) = System.getProperty(k) ?: System.getenv(k.uppercase().replace('.', '_'))
    val s = StubServer(setting("wx.stub.port")?.toInt() ?: 8443, File(setting("wx.stub.dir") ?: "target/stub"))
    val user = setting("wx.stub.user"); val pw = setting("wx.stub.password")
    if (user != null && pw != null) s.addAccount(user, pw, setting("wx.stub.role") ?: "admin")
    println("Stand-in server at ${s.url}" + (if (user != null) " with account $user" else " (no account yet: POST /stub/account)"))
    println("Trust it with -Djavax.net.ssl.trustStore=${s.trustStore.absolutePath} -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12")
    Thread.currentThread().join()
}
