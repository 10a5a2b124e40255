/*
 * Fetches categories and channels from the live TV API, and each request carries an X-Stream-Auth
 * header that StreamAuth builds from the session's user id. A non-200 reply gives an empty list,
 * while a malformed body throws to the caller.
 */
package com.valtevik.tv.data

import com.valtevik.tv.data.model.Category
import com.valtevik.tv.data.model.Channel
import com.valtevik.tv.util.StreamAuth
import org.json.JSONArray

/** Live TV REST API on [ServerConfig.LIVE_BASE], authorised with an X-Stream-Auth token. */
object LiveTvRepository {

    private fun headers(): Map<String, String> {
        val userId = Session.userId
        // Before any login the user id is empty, so the token is derived from the fixed device id
        // instead.
        return mapOf("X-Stream-Auth" to StreamAuth.token(userId.ifEmpty { "valtevik-tv" }))
    }

    suspend fun getCategories(): List<Category> {
        val url = "${ServerConfig.LIVE_BASE}/api/categories"
        val resp = Net.get(url, headers())
        if (resp.code != 200) return emptyList()
        val arr = JSONArray(resp.body)
        // The endpoint returns a plain array of strings, so each string is passed as both Category
        // arguments.
        return (0 until arr.length()).map { i ->
            Category(arr.getString(i), arr.getString(i))
        }
    }

    suspend fun getChannels(): List<Channel> {
        val url = "${ServerConfig.LIVE_BASE}/api/channels"
        val resp = Net.get(url, headers())
        if (resp.code != 200) return emptyList()
        val arr = JSONArray(resp.body)
        // An absent id becomes 0 through optInt, so two channels without ids would share the id
        // "0".
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Channel(
                id = o.optInt("id").toString(),
                name = o.optString("name", "Channel"),
                logoUrl = o.optString("logo_url", ""),
                category = o.optString("category", "Uncategorized"),
                streamUrl = o.optString("stream_url", ""),
                tvgId = o.optString("tvg_id", ""),
            )
        }
    }

    /** Headers for stream playback — same auth header as API calls. */
    fun streamHeaders(): Map<String, String> = headers()
}
