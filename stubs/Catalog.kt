// Stand-in for the library data behind the Emby media server and the live TV API:
// users, views, movies, series/seasons/episodes and channels, read from stubs/catalog.json.
package stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class User(val id: String, val name: String, val pw: String, val display: String)

internal class View(val id: String, val name: String, val type: String)

/** A movie, series or episode (number [index] in its season); [minutes]: a series' first episode's. */
internal class Title(
    val id: String, val name: String, val type: String, val lib: String, val year: Int,
    val minutes: Int, val genres: List<String>, val added: String, val overview: String,
    val seasons: List<Season> = emptyList(), val index: Int = 0,
)

internal class Season(val id: String, val name: String, val index: Int, val episodes: List<Title>)

internal class Channel(val id: Int, val name: String, val category: String)

internal class Catalog(j: JSONObject) {
    val users = j.getJSONArray("users").objects().map {
        User(it.getString("id"), it.getString("name"), it.getString("pw"), it.getString("display"))
    }
    val views = j.getJSONArray("views").objects().map {
        View(it.getString("id"), it.getString("name"), it.getString("type"))
    }
    /** Movies and series, the things /Users/{uid}/Items lists. */
    val titles: List<Title>
    val channels = mutableListOf<Channel>()
    private val byId = HashMap<String, Title>()

    init {
        val out = mutableListOf<Title>()
        val movies = j.getJSONObject("movies")
        for (lib in movies.keys()) for (m in movies.getJSONArray(lib).arrays()) {
            val genres = m.getString(4).split(',')
            // Movie overviews are built here from name, year and genres instead of being stored
            // text, so every movie's overview reads the same way. For example, a 2001
            // Drama,Thriller film named X gets "X is a 2001 drama and thriller film."
            out += Title(
                m.getString(0), m.getString(1), "Movie", lib, m.getInt(2), m.getInt(3), genres,
                m.getString(5),
                "${m.getString(1)} is a ${m.getInt(2)} ${genres.joinToString(" and ").lowercase()} film.",
            )
        }
        for (s in j.getJSONArray("series").objects()) {
            val sid = s.getString("id")
            val name = s.getString("name")
            val seasons = s.getJSONArray("seasons").arrays().mapIndexed { si, eps ->
                val sn = si + 1
                // Season and episode ids are made from the series id and 1-based positions, such
                // as se01-s1 and se01-s1e2. Emby gives each item its own id.
                Season("$sid-s$sn", "Season $sn", sn, eps.arrays().mapIndexed { ei, e ->
                    Title(
                        "$sid-s${sn}e${ei + 1}", e.getString(0), "Episode", sid, s.getInt("year"),
                        e.getInt(1), emptyList(), s.getString("added"),
                        "$name, season $sn, episode ${ei + 1}: ${e.getString(0)}.", index = ei + 1,
                    )
                })
            }
            out += Title(
                sid, name, "Series", s.getString("lib"), s.getInt("year"),
                seasons.first().episodes.first().minutes, s.getString("genres").split(','),
                s.getString("added"), s.getString("overview"), seasons,
            )
        }
        titles = out
        for (t in out) {
            byId[t.id] = t
            for (season in t.seasons) for (e in season.episodes) byId[e.id] = e
        }
        for (c in j.getJSONArray("channels").arrays()) for (ch in c.getJSONArray(1).arrays()) {
            channels += Channel(ch.getInt(0), ch.getString(1), c.getString(0))
        }
    }

    /** A movie, series or episode by id. */
    fun find(id: String): Title? = byId[id]

    fun channel(id: String): Channel? = channels.firstOrNull { it.id.toString() == id }

    /** Primary/backdrop image tag: derived from the item so it changes when the item does. */
    fun tag(t: Title, kind: String): String = "%08x".format("$kind|${t.id}|${t.name}".hashCode())

    companion object {
        /** stubs/catalog.json from user.dir or a parent of it; -Dvaltevik.standin.catalog overrides. */
        fun load(): Catalog {
            val file = System.getProperty("valtevik.standin.catalog")?.let(::File) ?: run {
                var dir: File? = File(System.getProperty("user.dir")).absoluteFile
                while (dir != null && !File(dir, "stubs/catalog.json").isFile) dir = dir.parentFile
                File(dir ?: error("stubs/catalog.json not found above ${System.getProperty("user.dir")}"),
                    "stubs/catalog.json")
            }
            return Catalog(JSONObject(file.readText()))
        }

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun JSONArray.arrays() = (0 until length()).map { getJSONArray(it) }
    }
}
