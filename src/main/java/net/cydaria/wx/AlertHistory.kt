/*
 * Reads the alert history from /api/alerts/history on the IO dispatcher and parses the reply as
 * JSON. alertHistoryChange posts to the same path.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The alert history: `{"alerts": [...], "archived": [...], "archived_count": n}`, one object per
 * alert as the stream sends it. */
internal suspend fun Api.alertHistory(): JSONObject = withContext(Dispatchers.IO) {
    JSONObject(execute(request("/api/alerts/history").get().build()))
}
