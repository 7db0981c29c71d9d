/*
 * Changes one profile field, the refresh interval in minutes, leaving the rest of the profile
 * untouched.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Saves the auto-refresh minutes with a PATCH to the profile; returns the
 *  server's raw reply. */
suspend fun Api.setRefreshMinutes(min: Int): String = withContext(Dispatchers.IO) {
    // The minutes are sent exactly as given, with no range check here, e.g. 15 sends
    // {"refresh_min":15}.
    val data = JSONObject().put("refresh_min", min)
    execute(request("/api/me/profile")
        .patch(data.toString().toRequestBody(Api.JSON)).build())
}
