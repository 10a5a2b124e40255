/*
 * Wraps a media server's HTTP API for the TV app. Each suspend method builds a URL under
 * ServerConfig.VOD_BASE with the current Session user id and token, calls Net.get with
 * authHeaders, and maps the JSON response into model objects. A non-200 status or a missing
 * "Items" array yields an empty list, null or zero instead of data. imageUrl and streamUrl only
 * build strings, with the token in the query, so image loaders and players can fetch them without
 * headers. getItems, search and getRecent share parseItems, so their items are mapped the same
 * way.
 */
package com.valtevik.tv.data

import com.valtevik.tv.data.model.Episode
import com.valtevik.tv.data.model.Library
import com.valtevik.tv.data.model.MediaDetails
import com.valtevik.tv.data.model.MediaItem
import com.valtevik.tv.data.model.Season
import java.net.URLEncoder
import org.json.JSONObject

object VodRepository {
    private val base = ServerConfig.VOD_BASE
    /**
     * These are getters, so every request reads the current Session values; a login or user switch
     * takes effect on the next call without resetting this object.
     */
    private val uid get() = Session.userId
    private val token get() = Session.token
    private fun authHeaders() = mapOf(
        "Authorization" to "MediaBrowser Token=\"$token\"",
        "Content-Type" to "application/json"
    )

    /** Libraries, optionally filtered by collection type; playlists, box sets, live TV and folders are skipped. */
    suspend fun getLibraries(collectionType: String? = null): List<Library> {
        val resp = Net.get("$base/Users/$uid/Views", authHeaders())
        // Any status other than exactly 200 is treated as no libraries, so callers cannot tell an
        // auth failure from an empty server.
        if (resp.code != 200) return emptyList()
        val items = JSONObject(resp.body).optJSONArray("Items") ?: return emptyList()
        // Compared against the lowercased CollectionType, so these entries must stay lowercase.
        val hide = setOf("playlists", "boxsets", "livetv", "folders")
        val out = mutableListOf<Library>()
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            val ct = o.optString("CollectionType", "").lowercase()
            if (ct in hide) continue
            // collectionType is compared as given, after the server value has been lowercased, so
            // a caller passing "Movies" matches nothing; pass "movies".
            if (collectionType != null && ct != collectionType) continue
            out.add(Library(o.optString("Id"), o.optString("Name"), ct))
        }
        return out
    }

    /** Items of a library, filtered by type string e.g. "Movie" or "Series". */
    suspend fun getItems(
        libraryId: String, includeTypes: String,
        startIndex: Int = 0, limit: Int = 60, year: Int? = null
    ): List<MediaItem> {
        val url = buildString {
            append("$base/Users/$uid/Items")
            append("?IncludeItemTypes=$includeTypes")
            // An empty libraryId omits ParentId, which together with Recursive=true searches
            // across all of the user's libraries.
            if (libraryId.isNotEmpty()) append("&ParentId=$libraryId")
            if (year != null) append("&Years=$year")
            append("&Recursive=true&SortBy=SortName&SortOrder=Ascending&Fields=ProductionYear&ImageTypeLimit=1&EnableImageTypes=Primary")
            // Paging is offset based: with the default limit of 60, the second page uses
            // startIndex 60 and the third uses 120.
            append("&StartIndex=$startIndex&Limit=$limit")
        }
        val resp = Net.get(url, authHeaders())
        return parseItems(resp)
    }

    suspend fun search(query: String, limit: Int = 80): List<MediaItem> {
        if (query.isBlank()) return emptyList()
        // Blank input returns early above; the trimmed query is URL-encoded because, unlike the
        // other parameters, it comes from free user input.
        val enc = URLEncoder.encode(query.trim(), "UTF-8")
        val url = "$base/Users/$uid/Items?searchTerm=$enc&IncludeItemTypes=Movie,Series&Recursive=true&SortBy=SortName&SortOrder=Ascending&Fields=ProductionYear&ImageTypeLimit=1&EnableImageTypes=Primary&Limit=$limit"
        return parseItems(Net.get(url, authHeaders()))
    }

    /**
     * Sorted by DateCreated descending, so the first entries are the newest additions.
     */
    suspend fun getRecent(includeTypes: String, limit: Int = 20): List<MediaItem> {
        val url = "$base/Users/$uid/Items?IncludeItemTypes=$includeTypes&Recursive=true&SortBy=DateCreated&SortOrder=Descending&Limit=$limit&Fields=ProductionYear&ImageTypeLimit=1&EnableImageTypes=Primary"
        return parseItems(Net.get(url, authHeaders()))
    }

    suspend fun count(includeTypes: String): Int {
        // Limit=1 with images disabled keeps the response small; only TotalRecordCount is read.
        val resp = Net.get("$base/Users/$uid/Items?IncludeItemTypes=$includeTypes&Recursive=true&Limit=1&EnableImages=false", authHeaders())
        return if (resp.code == 200) JSONObject(resp.body).optInt("TotalRecordCount", 0) else 0
    }

    suspend fun getDetails(itemId: String): MediaDetails? {
        val resp = Net.get("$base/Users/$uid/Items/$itemId", authHeaders())
        if (resp.code != 200) return null
        val o = JSONObject(resp.body)
        val backdrops = o.optJSONArray("BackdropImageTags")
        // Only the first backdrop tag is used, requested at a height of 1080.
        val backdrop = if (backdrops != null && backdrops.length() > 0)
            imageUrl(itemId, backdrops.getString(0), "Backdrop", 1080) else ""
        val tags = o.optJSONObject("ImageTags")
        val primary = tags?.optString("Primary") ?: ""
        val poster = if (primary.isNotEmpty()) imageUrl(itemId, primary, "Primary", 600) else ""
        val genres = o.optJSONArray("Genres")
        val genreList = mutableListOf<String>()
        if (genres != null) for (i in 0 until genres.length()) genreList.add(genres.getString(i))
        val ticks = o.optLong("RunTimeTicks", 0)
        // RunTimeTicks are 100-nanosecond units, so 600,000,000 ticks make one minute;
        // 72,000,000,000 ticks give 120, and the integer division truncates, so 900,000,000 ticks
        // (90 seconds) give 1.
        val runtime = if (ticks > 0) (ticks / 600_000_000L).toInt() else null
        return MediaDetails(
            id = itemId,
            name = o.optString("Name"),
            type = o.optString("Type", "Movie"),
            year = o.optInt("ProductionYear").takeIf { it > 0 },
            overview = o.optString("Overview", ""),
            genres = genreList,
            backdropUrl = backdrop,
            posterUrl = poster,
            runtimeMinutes = runtime
        )
    }

    suspend fun getSeasons(seriesId: String): List<Season> {
        val resp = Net.get("$base/Shows/$seriesId/Seasons?UserId=$uid", authHeaders())
        if (resp.code != 200) return emptyList()
        val items = JSONObject(resp.body).optJSONArray("Items") ?: return emptyList()
        return (0 until items.length()).map { i ->
            val s = items.getJSONObject(i)
            // A missing IndexNumber falls back to the 1-based position in the response, so the
            // third season without a number gets 3.
            Season(s.optString("Id"), s.optString("Name"), s.optInt("IndexNumber", i + 1))
        }
    }

    suspend fun getEpisodes(seriesId: String, seasonId: String): List<Episode> {
        val resp = Net.get(
            "$base/Shows/$seriesId/Episodes?SeasonId=$seasonId&UserId=$uid&Fields=Overview&ImageTypeLimit=1&EnableImageTypes=Primary",
            authHeaders()
        )
        if (resp.code != 200) return emptyList()
        val items = JSONObject(resp.body).optJSONArray("Items") ?: return emptyList()
        return (0 until items.length()).map { i ->
            val e = items.getJSONObject(i)
            // An item with no Primary image tag gets an empty posterUrl instead of a URL that
            // would not load.
            val tag = e.optJSONObject("ImageTags")?.optString("Primary") ?: ""
            Episode(
                id = e.optString("Id"),
                name = e.optString("Name"),
                index = e.optInt("IndexNumber", i + 1),
                overview = e.optString("Overview", ""),
                posterUrl = if (tag.isNotEmpty()) imageUrl(e.optString("Id"), tag, "Primary", 300) else ""
            )
        }
    }

    /**
     * The tag is passed along with the item id; maxHeight lets each caller choose a size, from 300
     * for episodes to 1080 for backdrops.
     */
    fun imageUrl(itemId: String, tag: String, type: String = "Primary", maxHeight: Int = 400): String =
        "$base/Items/$itemId/Images/$type?tag=$tag&maxHeight=$maxHeight&api_key=$token"

    fun streamUrl(itemId: String): String =
        "$base/Videos/$itemId/stream?Static=true&MediaSourceId=$itemId&api_key=$token"

    /**
     * Items missing Type default to "Movie" and a ProductionYear of 0 or absent becomes null,
     * matching getDetails.
     */
    private fun parseItems(resp: Net.Resp): List<MediaItem> {
        if (resp.code != 200) return emptyList()
        val items = JSONObject(resp.body).optJSONArray("Items") ?: return emptyList()
        return (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            val id = o.optString("Id")
            val tag = o.optJSONObject("ImageTags")?.optString("Primary") ?: ""
            MediaItem(
                id = id,
                name = o.optString("Name"),
                type = o.optString("Type", "Movie"),
                year = o.optInt("ProductionYear").takeIf { it > 0 },
                posterUrl = if (tag.isNotEmpty()) imageUrl(id, tag, "Primary", 400) else ""
            )
        }
    }
}
