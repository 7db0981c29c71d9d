/*
 * Fetches pending verification items on the IO dispatcher and parses the server's reply as JSON.
 */
package net.cydaria.wx

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun Api.verifyPending(lat: Double?, lon: Double?): JSONObject = withContext(Dispatchers.IO) {
    // The query is added only when both coordinates exist; Locale.US keeps a dot decimal, so
    // 41.87814 becomes 41.8781.
    val q = if (lat != null && lon != null)
        "?lat=" + String.format(Locale.US, "%.4f", lat) +
        "&lon=" + String.format(Locale.US, "%.4f", lon) else ""
    JSONObject(execute(request("/api/wxverify/pending" + q).get().build()))
}
