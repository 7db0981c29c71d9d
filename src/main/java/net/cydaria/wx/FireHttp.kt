/*
 * Plain JSON POSTs for the account-request forms, which run signed out and so go without Api's
 * token. postJson never throws for a network failure: it answers status 0 and no body, which the
 * forms treat as "could not send". FireUrls builds those forms' addresses from a server address.
 */
package net.cydaria.wx

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object FireHttp {
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** POSTs [json] to [url]; returns the HTTP status and the reply body (0 and null when the
     *  server can't be reached). */
    suspend fun postJson(url: String, json: String): Pair<Int, String?> = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).post(json.toRequestBody(JSON)).build()).execute()
                .use { it.code to it.body?.string() }
        } catch (e: IOException) { 0 to null }
    }

    /** The same POST, blocking, for callers already off the main thread; a failure throws. */
    internal fun postJsonBlocking(url: String, json: String): String =
        client.newCall(Request.Builder().url(url).post(json.toRequestBody(JSON)).build()).execute()
            .use { it.body?.string().orEmpty() }
}

object FireUrls {
    /** The account-request endpoint of [server]. */
    fun signup(server: String): String = server.trim().trimEnd('/') + "/api/signup"
}
