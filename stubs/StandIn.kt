// Stand-in for the app's three servers on one local origin (-Dvaltevik.server, default
// http://127.0.0.1:18089): the Emby media server, the live TV REST API and the release host.
// StandIn is the API for tests and the runner; Routes answers the requests.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Robolectric may load this object once per sandbox class loader, so all shared state (settings,
 * logs, the started flag) lives in JVM-global System properties, locked on the System Properties
 * object; only the issued tokens stay inside the one server that runs.
 */
object StandIn {
    private const val P = "valtevik.standin."
    private const val SEP = "\u001E"

    /** The origin served: -Dvaltevik.server, default http://127.0.0.1:18089. */
    val origin: String get() = (System.getProperty("valtevik.server") ?: "http://127.0.0.1:18089").trimEnd('/')

    /** Version the release JSON offers; "1.0.0" (the installed one) means no update. */
    var offeredVersion: String
        get() = System.getProperty(P + "offeredVersion") ?: "1.0.0"
        set(v) { System.setProperty(P + "offeredVersion", v) }

    /** Whether the release JSON names an intro video. */
    var introVideo: Boolean
        get() = System.getProperty(P + "introVideo") == "true"
        set(v) { System.setProperty(P + "introVideo", v.toString()) }

    /** Requests served, the last 2000: "METHOD path?query auth=<yes|no> stream-auth=<yes|no>". */
    val requests: List<String> get() = read("requests")

    /** Diag events received, the last 2000: "event|detail|token". */
    val diag: List<String> get() = read("diag")

    fun clearLog(): Unit = synchronized(System.getProperties()) {
        System.clearProperty(P + "requests")
        System.clearProperty(P + "diag")
    }

    /** Starts the server once per JVM; a port already bound (another JVM's stand-in) is used as is. */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(P + "started") != null) return
        val uri = URI(origin)
        val routes = Routes(origin, Catalog.load())
        try {
            val server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0)
            server.createContext("/", routes)
            server.executor = Executors.newFixedThreadPool(6) { Thread(it, "stand-in").apply { isDaemon = true } }
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
        } catch (_: BindException) {
            System.err.println("stand-in: $origin is taken by another process; its settings and logs are not this JVM's")
        }
        System.setProperty(P + "started", origin)
    }

    internal fun log(kind: String, line: String): Unit = synchronized(System.getProperties()) {
        System.setProperty(P + kind, (read(kind).takeLast(1999) + line).joinToString(SEP))
    }

    private fun read(kind: String) = System.getProperty(P + kind)?.split(SEP) ?: emptyList()
}

internal class Routes(private val origin: String, private val cat: Catalog) : HttpHandler {
    /** Issued Emby access token -> user id. */
    private val tokens = ConcurrentHashMap<String, String>()

    override fun handle(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val q = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                dec(it.substringBefore('=')).lowercase() to dec(it.substringAfter('=', ""))
            }
            val h = ex.requestHeaders
            StandIn.log("requests", "${ex.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}" +
                " auth=${yn(h.containsKey("Authorization") || "api_key" in q)}" +
                " stream-auth=${yn(h.containsKey("X-Stream-Auth"))}")
            route(ex, ex.requestMethod, uri.path.trim('/').split('/'), q)
        } catch (_: IOException) {
            // The client went away mid-answer.
        } catch (e: Exception) {
            runCatching { text(ex, 500, e.toString()) }
        } finally {
            runCatching { ex.close() }
        }
    }

    private fun route(ex: HttpExchange, m: String, s: List<String>, q: Map<String, String>) {
        val path = s.joinToString("/")
        when {
            m == "POST" && path == "Users/AuthenticateByName" -> login(ex)
            m == "POST" && path == "diag" -> {
                val b = body(ex) ?: return text(ex, 400, "JSON body required")
                StandIn.log("diag", "${b.optString("event")}|${b.optString("detail")}|${b.optString("token")}")
                send(ex, 204, "text/plain", ByteArray(0))
            }
            m != "GET" -> text(ex, 404, "not found")
            path == "cineplex_apk/valtevik_tv.json" -> json(ex, JSONObject()
                .put("version", StandIn.offeredVersion)
                .put("apk_url", "$origin/cineplex_apk/valtevik_tv.apk")
                .put("intro_video", if (StandIn.introVideo) "$origin/cineplex_apk/intro.wav" else ""))
            path == "cineplex_apk/valtevik_tv.apk" -> stream(ex, Media.apk(StandIn.offeredVersion))
            path == "cineplex_apk/intro.wav" -> stream(ex, Media.wav(2))
            path == "api/categories" || path == "api/channels" -> when {
                !streamAuthOk(ex) -> text(ex, 401, "bad X-Stream-Auth")
                path == "api/categories" -> json(ex, JSONArray(cat.channels.map { it.category }.distinct()))
                else -> json(ex, JSONArray(cat.channels.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("category", it.category)
                        .put("logo_url", "$origin/live/${it.id}/logo.png")
                        .put("stream_url", "$origin/live/${it.id}/index.m3u8")
                        .put("tvg_id", it.name.lowercase().filter(Char::isLetterOrDigit) + ".vt")
                }))
            }
            s.size == 3 && s[0] == "live" -> live(ex, s[1], s[2])
            s[0] in setOf("Users", "Shows", "Items", "Videos") -> emby(ex, s, q)
            else -> text(ex, 404, "not found")
        }
    }

    // ---------------- Emby ----------------

    private fun login(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-Emby-Authorization")?.contains("DeviceId=") != true) {
            return text(ex, 400, "X-Emby-Authorization with DeviceId required")
        }
        val b = body(ex) ?: return text(ex, 400, "JSON body required")
        val user = cat.users.firstOrNull {
            it.name.equals(b.optString("Username"), ignoreCase = true) && it.pw == b.optString("Pw")
        } ?: return text(ex, 401, "Invalid username or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        json(ex, JSONObject().put("AccessToken", token)
            .put("User", JSONObject().put("Id", user.id).put("Name", user.display)))
    }

    private fun emby(ex: HttpExchange, s: List<String>, q: Map<String, String>) {
        val token = q["api_key"] ?: ex.requestHeaders.getFirst("Authorization")
            ?.let { Regex("Token=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
        val uid = tokens[token ?: ""] ?: return text(ex, 401, "unauthorized")
        if (s[0] == "Users" && s.getOrNull(1) != uid) return text(ex, 403, "token is for another user")
        val route = s.mapIndexed { i, p -> if (i % 2 == 1) "*" else p }.joinToString("/")
        val t = s.getOrNull(if (s[0] == "Users") 3 else 1)?.let(cat::find)
        when (route) {
            "Users/*/Views" -> json(ex, items(cat.views.map {
                JSONObject().put("Id", it.id).put("Name", it.name).put("CollectionType", it.type)
            }))
            "Users/*/Items" -> listItems(ex, q)
            "Users/*/Items/*" -> if (t == null) text(ex, 404, "no item") else json(ex, brief(t)
                .put("Overview", t.overview).put("Genres", JSONArray(t.genres))
                .put("RunTimeTicks", t.minutes * 600_000_000L)
                .put("BackdropImageTags", JSONArray(listOfNotNull(cat.tag(t, "Backdrop").takeIf { t.type != "Episode" }))))
            "Shows/*/Seasons" -> if (t?.type != "Series") text(ex, 404, "no series") else json(ex, items(t.seasons.map {
                JSONObject().put("Id", it.id).put("Name", it.name).put("IndexNumber", it.index)
            }))
            "Shows/*/Episodes" -> if (t?.type != "Series") text(ex, 404, "no series") else json(ex, items(
                t.seasons.filter { q["seasonid"] in listOf(null, it.id) }.flatMap { it.episodes }
                    .map { brief(it).put("IndexNumber", it.index).put("Overview", it.overview) }))
            "Items/*/Images/*" -> if (t == null) text(ex, 404, "no item") else {
                // Image size is fixed by kind, and query parameters such as maxWidth are ignored,
                // whereas Emby scales the image to them. The colour depends only on the item id
                // and the image type.
                val (w, h) = if (s[3] == "Backdrop") 64 to 36 else 40 to 60
                send(ex, 200, "image/png", Media.png(w, h, Media.colour(t.id + s[3])))
            }
            "Videos/*/stream" -> if (t == null || t.type == "Series") text(ex, 404, "no video")
                else stream(ex, Media.wav(t.minutes * 60L))
            else -> text(ex, 404, "not found")
        }
    }

    private fun listItems(ex: HttpExchange, q: Map<String, String>) {
        fun list(key: String) = q[key]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null }
        val types = (list("includeitemtypes") ?: listOf("Movie", "Series")).map { it.lowercase() }
        val parent = q["parentid"]?.ifEmpty { null }
        val years = list("years")?.mapNotNull { it.toIntOrNull() }
        val term = q["searchterm"]?.trim()?.ifEmpty { null }
        // Only type, parent library, years and a name substring filter the list. Other Emby
        // filters, such as genres, are ignored.
        var found = cat.titles.filter {
            it.type.lowercase() in types && (parent == null || it.lib == parent) &&
                (years == null || it.year in years) && (term == null || it.name.contains(term, ignoreCase = true))
        }.sortedBy { it.name.lowercase() }
        // Only a leading DateCreated changes the order. Any other sortBy value, or a second sort
        // field, keeps the name order, whereas Emby honours fields such as ProductionYear.
        if (list("sortby")?.first().equals("DateCreated", ignoreCase = true)) found = found.sortedBy { it.added }
        if (q["sortorder"].equals("Descending", ignoreCase = true)) found = found.reversed()
        val start = q["startindex"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: Int.MAX_VALUE
        json(ex, items(found.drop(start).take(limit).map(::brief)).put("TotalRecordCount", found.size))
    }

    private fun brief(t: Title) = JSONObject().put("Id", t.id).put("Name", t.name).put("Type", t.type)
        .put("ProductionYear", t.year).put("ImageTags", JSONObject().put("Primary", cat.tag(t, "Primary")))

    private fun items(list: List<JSONObject>) = JSONObject().put("Items", JSONArray(list))

    // ---------------- Live TV ----------------

    /**
     * X-Stream-Auth: URL-safe Base64 of "<userId>:<epochMillis>", within 5 minutes of now for the API;
     * a playing stream keeps the token it started with, so its playlist reloads check only the user.
     */
    private fun streamAuthOk(ex: HttpExchange, fresh: Boolean = true): Boolean {
        val raw = ex.requestHeaders.getFirst("X-Stream-Auth") ?: return false
        val text = runCatching { utf8(Base64.getUrlDecoder().decode(raw.trim())) }.getOrNull() ?: return false
        val at = text.substringAfterLast(':', "").toLongOrNull() ?: return false
        return text.substringBeforeLast(':').isNotEmpty() && (!fresh || abs(System.currentTimeMillis() - at) <= 5 * 60_000L)
    }

    private fun live(ex: HttpExchange, id: String, file: String) {
        val ch = cat.channel(id) ?: return text(ex, 404, "no channel $id")
        val seg = Regex("seg(\\d{1,18})\\.ts").matchEntire(file)?.groupValues?.get(1)?.toLong()
        when {
            file == "logo.png" -> send(ex, 200, "image/png", Media.png(48, 48, Media.colour("channel ${ch.id}")))
            seg != null -> send(ex, 200, "video/mp2t", Media.ts(seg))
            file != "index.m3u8" -> text(ex, 404, "not found")
            !streamAuthOk(ex, fresh = false) -> text(ex, 401, "bad X-Stream-Auth")
            else -> {
                // A sliding window of three 2-second segments, numbered by the clock.
                val first = maxOf(0L, System.currentTimeMillis() / 2000 - 3)
                val m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
                    (first until first + 3).joinToString("") { "#EXTINF:2.0,\nseg$it.ts\n" }
                send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toByteArray())
            }
        }
    }

    // ---------------- HTTP ----------------

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun yn(b: Boolean) = if (b) "yes" else "no"

    private fun utf8(b: ByteArray) = String(b, Charsets.UTF_8)

    private fun body(ex: HttpExchange) = runCatching { JSONObject(utf8(ex.requestBody.readAllBytes())) }.getOrNull()

    private fun text(ex: HttpExchange, code: Int, msg: String) =
        send(ex, code, "text/plain; charset=utf-8", msg.toByteArray(Charsets.UTF_8))

    private fun json(ex: HttpExchange, v: Any) =
        send(ex, 200, "application/json; charset=utf-8", v.toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /** Sends [b] made piece by piece, honouring "Range: bytes=N-" and "bytes=N-M" (206, or 416). */
    private fun stream(ex: HttpExchange, b: Body) {
        // Only one range of the form bytes=N- or bytes=N-M is read. A suffix range such as
        // bytes=-500, or a list of ranges, does not match and gets the whole body with 200, which
        // HTTP allows because a server may ignore Range. Video streams are WAV tone as long as the
        // item's runtime, not the item's video.
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = min(range?.groupValues?.get(2)?.toLongOrNull() ?: Long.MAX_VALUE, b.size - 1)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", b.type)
        if (from > to) {
            ex.responseHeaders.set("Content-Range", "bytes */${b.size}")
            return ex.sendResponseHeaders(416, -1)
        }
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes $from-$to/${b.size}")
        ex.sendResponseHeaders(if (range != null) 206 else 200, to - from + 1)
        val buf = ByteArray(16 * 1024)
        var p = from
        while (p <= to) {
            val n = min(buf.size.toLong(), to - p + 1).toInt()
            for (i in 0 until n) buf[i] = b.at(p + i)
            ex.responseBody.write(buf, 0, n)
            p += n
        }
    }
}
