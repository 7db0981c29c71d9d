/*
 * Caches the latest server conditions JSON in Prefs with its save time, and answers flag and text
 * queries from it only while it is under three hours old.
 */
package net.cydaria.wx

import org.json.JSONObject

object Conditions {

    fun read(p: Prefs): JSONObject = try {
        JSONObject(p.conditionsJson)
    } catch (_: Exception) {
        JSONObject()
    }

    fun save(p: Prefs, o: JSONObject?) {
        // Empty or null replies are ignored, so the last good snapshot and its timestamp survive.
        if (o == null || o.length() == 0) return
        p.conditionsJson = o.toString()
        p.conditionsAt = System.currentTimeMillis()
    }

    private fun fresh(p: Prefs): Boolean =
        System.currentTimeMillis() - p.conditionsAt < 3 * 60 * 60 * 1000L

    fun severeNear(p: Prefs): Boolean = fresh(p) && read(p).optBoolean("severe_near")

    fun fast(p: Prefs): Boolean =
        fresh(p) && read(p).let { it.optBoolean("fast", it.optBoolean("severe_near")) }

    fun headline(p: Prefs): String? {
        if (!fresh(p)) return null
        return read(p).optString("headline").takeIf { it.isNotBlank() && it != "null" }
    }

    fun calm(p: Prefs): Boolean = fresh(p) && read(p).optBoolean("calm")

    fun nearby(p: Prefs): String? {
        if (!fresh(p)) return null
        return read(p).optString("badge").takeIf { it.isNotBlank() && it != "null" }
    }
}
