/*
 * Reads the mPING report types the server can forward a report as from /api/mping/types on the
 * IO dispatcher, as (id, description) pairs for the report wizard's Choice.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---------- reports ----------
/** The mPING types from `{"types": [{"id": n, "description": "..."}, ...]}`; the id stays a string. */
internal suspend fun Api.mpingTypes(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
    JSONObject(execute(request("/api/mping/types").get().build())).optJSONArray("types").objects()
        .map { it.optString("id") to it.optString("description") }
}
