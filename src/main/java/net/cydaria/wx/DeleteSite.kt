/*
 * Deletes one site by posting the admin password to that site's delete path and returns the reply
 * body as a plain string.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Delete a site; sends the caller's admin password. */
internal suspend fun Api.deleteSite(adminPassword: String, siteId: String): String = withContext(Dispatchers.IO) {
    val j = JSONObject().put("admin_password", adminPassword)
    execute(request("/api/sites/$siteId/delete").post(j.toString().toRequestBody(Api.JSON)).build())
}
