/*
 * Reads a JSON release record, compares its version with INSTALLED, and streams a named file to
 * disk. fetch turns every failure into null. download runs on the IO dispatcher, so onProgress is
 * called there too and must switch to the main thread before touching views.
 */
package com.valtevik.tv.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Release check against [ServerConfig.UPDATE_JSON_URL] and downloads of the files it names. */
object UpdateRepository {
    /** The installed version, as the manifest's versionName states it. */
    private const val INSTALLED = "1.0.0"

    class Info(val version: String, val apkUrl: String, val introVideo: String)

    /** The release info, or null when it cannot be read. */
    suspend fun fetch(): Info? = runCatching {
        val r = Net.get(ServerConfig.UPDATE_JSON_URL)
        /**
         * This return leaves fetch itself; a body that is not JSON or lacks "version" throws and
         * runCatching yields null, while a missing apk_url or intro_video becomes an empty string.
         */
        if (r.code != 200) return null
        val o = JSONObject(r.body)
        Info(o.getString("version"), o.optString("apk_url"), o.optString("intro_video"))
    }.getOrNull()

    /** True when the offered version is newer than the installed one (dotted numeric compare). */
    fun isUpdateRequired(info: Info): Boolean {
        // Unparsable parts count as 0 and the shorter list is padded with 0: "1.2" against 1.0.0
        // differs at index 1 and 2 > 0, so true; "1.0" ties everywhere and gives false.
        val offered = info.version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val installed = INSTALLED.split('.').map { it.toInt() }
        for (i in 0 until maxOf(offered.size, installed.size)) {
            val a = offered.getOrElse(i) { 0 }
            val b = installed.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    /** Streams [url] into [file], reporting whole percents; false (and no file) unless complete. */
    suspend fun download(url: String, file: File, onProgress: (Int) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            val ok = runCatching {
                Net.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body
                    if (resp.code != 200 || body == null) return@use false
                    val total = body.contentLength()
                    var done = 0L
                    var last = -1
                    file.outputStream().use { out ->
                        val input = body.byteStream()
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // With an unknown length (-1) every chunk reports 0; with a total of
                            // 200000, the first 65536 bytes give 32, and last stops a percent from
                            // being sent twice.
                            val pct = if (total > 0) (done * 100 / total).toInt() else 0
                            if (pct != last) { last = pct; onProgress(pct) }
                        }
                    }
                    // Success means the length was unknown or every announced byte arrived.
                    total < 0 || done == total
                }
            }.getOrDefault(false)
            if (!ok) file.delete()
            ok
        }
}
