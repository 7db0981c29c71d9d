/*
 * Returns the push record's test_ok_at string from the server, or null when it is absent, blank,
 * the text "null", or the call fails.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pushTestOkAt(prefs: Prefs): String? = withContext(Dispatchers.IO) {
    try {
        val j = Api(prefs).pushMeBlocking() ?: return@withContext null
        j.optString("test_ok_at").takeIf { it.isNotBlank() && it != "null" }
    } catch (_: Exception) {
        null
    }
}
