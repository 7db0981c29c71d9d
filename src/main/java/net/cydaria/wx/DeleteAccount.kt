/*
 * Asks the server to delete the caller's own account, posting the password with a fixed confirm
 * value, and returns the raw reply text.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Delete your own account. Sends your password and the confirmation token "DELETE". */
internal suspend fun Api.deleteAccount(password: String): String = withContext(Dispatchers.IO) {
    val j = JSONObject().put("password", password).put("confirm", "DELETE")
    execute(request("/api/me/delete").post(j.toString().toRequestBody(Api.JSON)).build())
}
