/*
 * Keeps a plain-text journal of timestamped lines, reset on each begin, and mirrors every line to
 * logcat; ping posts a small JSON event to the diag path on ServerConfig.HOST. Every file and
 * network error is swallowed.
 */
package com.valtevik.tv.util

import android.content.Context
import android.util.Log
import com.valtevik.tv.data.Net
import com.valtevik.tv.data.ServerConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Launch journal in the app's files dir, and event reports to the release host. */
object Diag {
    private const val TAG = "ValteVikDiag"

    private fun journal(context: Context) = File(context.filesDir, "launch_journal.txt")

    /** Starts a fresh journal for this launch. */
    fun begin(context: Context) {
        runCatching { journal(context).writeText("") }
        log(context, "launch")
    }

    fun log(context: Context, msg: String) {
        Log.i(TAG, msg)
        // Each line starts with a millisecond time, such as 14:03:07.512, then one space and the
        // message.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        runCatching { journal(context).appendText("$time $msg\n") }
    }

    /** Sends the event on a background thread; never throws, never blocks the caller. */
    fun ping(event: String, detail: String = "") {
        runCatching {
            // A daemon thread does not keep the process alive, and runBlocking here blocks only
            // that thread; the response code is ignored.
            Thread {
                runCatching {
                    val body = JSONObject().put("event", event).put("detail", detail)
                        .put("token", ServerConfig.BUILD_TOKEN).toString()
                    runBlocking { Net.postJson("http://${ServerConfig.HOST}/diag", body) }
                }
            }.apply { isDaemon = true }.start()
        }
    }
}
