/*
 * Posts a new site as JSON to /api/sites off the caller's thread and parses the reply as a JSON
 * object.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Add a site by name and address; optionally with notes, a private flag and a [radio]. */
internal suspend fun Api.addSite(
    name: String, address: String, notes: String, onlyMe: Boolean, radio: JSONObject?
): JSONObject = withContext(Dispatchers.IO) {
    val j = JSONObject().put("name", name).put("address", address)
    // Optional keys are left out, not sent empty: blank notes, a false onlyMe or a null radio add
    // nothing.
    if (notes.isNotBlank()) j.put("notes", notes)
    if (onlyMe) j.put("private", true)
    if (radio != null) j.put("radio", radio)
    JSONObject(execute(request("/api/sites").post(j.toString().toRequestBody(Api.JSON)).build()))
}
