/*
 * Submits one answer to a verification question and parses the server's result.
 */
package net.cydaria.wx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Answers a verification: POSTs the id and answer and returns the
 *  server's result report. */
suspend fun Api.verifyAnswer(id: String, answer: String): JSONObject = withContext(Dispatchers.IO) {
    val data = JSONObject().put("id", id).put("answer", answer)
    // If the reply is not a JSON object, parsing throws JSONException to the caller.
    JSONObject(execute(request("/api/wxverify/answer")
        .post(data.toString().toRequestBody(Api.JSON)).build()))
}
