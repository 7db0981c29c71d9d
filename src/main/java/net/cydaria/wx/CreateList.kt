/*
 * Creates a named list holding the given site IDs by posting JSON to /api/lists, returning the
 * reply parsed as a JSON object.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Create a new list with the given name and site IDs. */
internal suspend fun Api.createList(name: String, siteIds: List<String>): JSONObject = withContext(Dispatchers.IO) {
    val j = JSONObject().put("name", name).put("site_ids", JSONArray(siteIds))
    JSONObject(execute(request("/api/lists").post(j.toString().toRequestBody(Api.JSON)).build()))
}
