/*
 * Wraps the shared OkHttpClient in two suspend helpers, GET and JSON POST, which both end in call:
 * it sets the headers, runs the request blocking on the IO dispatcher and reads the whole body
 * into a Resp. Every status code comes back as data, so callers must check Resp.code themselves.
 */
package com.valtevik.tv.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The one HTTP client of the app, shared by the API calls, Coil and media3. A network failure throws. */
object Net {
    class Resp(val code: Int, val body: String)

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): Resp =
        call(Request.Builder().url(url), headers)

    suspend fun postJson(url: String, body: String, headers: Map<String, String> = emptyMap()): Resp =
        call(Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())), headers)

    private suspend fun call(builder: Request.Builder, headers: Map<String, String>): Resp =
        withContext(Dispatchers.IO) {
            headers.forEach { (k, v) -> builder.header(k, v) }
            /**
             * use closes the response even if reading the body fails; a response without a body
             * gives an empty string.
             */
            client.newCall(builder.build()).execute().use { Resp(it.code, it.body?.string().orEmpty()) }
        }
}
