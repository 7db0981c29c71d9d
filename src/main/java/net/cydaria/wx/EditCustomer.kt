/*
 * Sends the given changes as a PATCH to the customer path, with the id URL-encoded, and returns
 * the reply parsed as JSON.
 */
package net.cydaria.wx

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Edit a customer. Sends [changes] as a PATCH; a non-empty [useAtera] is added as use_atera. */
internal suspend fun Api.editCustomer(changes: JSONObject, useAtera: List<String>, id: String): JSONObject = withContext(Dispatchers.IO) {
    // The key is written into the caller's own changes object, so the caller sees use_atera
    // afterward; an empty list leaves changes as passed.
    if (useAtera.isNotEmpty()) changes.put("use_atera", JSONArray(useAtera))
    JSONObject(execute(request("/api/customers/${URLEncoder.encode(id, "UTF-8")}")
        .patch(changes.toString().toRequestBody(Api.JSON)).build()))
}
