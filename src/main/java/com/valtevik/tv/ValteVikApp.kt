/*
 * Sets up process-wide state when the app starts: it records diagnostic pings, installs an
 * uncaught-exception handler that writes a crash report file, initialises Session before anything
 * reads it, and gives Coil an ImageLoader that reuses Net.client. The crash handler passes each
 * crash on to whichever handler was installed before it, so normal process termination still
 * follows the report.
 */
package com.valtevik.tv

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.valtevik.tv.data.Net
import com.valtevik.tv.data.ServerConfig
import com.valtevik.tv.data.Session
import com.valtevik.tv.util.Diag
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Application class — initialises the session, provides the shared image
 * loader and hosts the global crash logger.
 */
class ValteVikApp : Application(), ImageLoaderFactory {

    /** DIAGNOSTIC — before anything else. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so this ping shows the process got this far even if Application
        // setup fails later.
        Diag.ping("attach")
    }

    override fun onCreate() {
        super.onCreate()
        Diag.ping("app-create")
        // Installed before Session.init so that a failure while opening the preferences is also
        // written to the crash file.
        installCrashLogger()
        // Session's preferences are lateinit, and every Session property throws until this call
        // has run, so it must stay ahead of any code that reads the session.
        Session.init(this)
        Diag.ping("app-ready")
    }

    /**
     * Catches crashes anywhere in the process and writes a report with the
     * stack trace to a file in the app's external files directory (or the
     * internal files directory when that is unavailable), then hands the
     * crash on to the previous handler.
     * Every write is wrapped in runCatching — a crash-reporter that itself
     * throws while reporting a crash would lose information, not gain it.
     */
    private fun installCrashLogger() {
        // Captured before being replaced, so the platform's own crash handling still runs at the
        // end.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val app = this
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                val report = buildString {
                    appendLine("ValteVik crash report")
                    appendLine("time    : $time")
                    appendLine("device  : ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
                    appendLine("android : ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                    appendLine("abi     : ${Build.SUPPORTED_ABIS.joinToString()}")
                    appendLine("token   : ${ServerConfig.BUILD_TOKEN}")
                    appendLine("thread  : ${thread.name}")
                    appendLine()
                    append(Log.getStackTraceString(e))
                }
                // writeText overwrites the file, so only the most recent crash is kept.
                File(crashFile(app)).writeText(report)
                Log.e("ValteVik", "FATAL\n$report")
            }
            // Deepest cause of the chain, so the underlying reason is visible
            // even when the top-level exception only wraps it.
            val root = generateSequence(e) { it.cause }.last()
            // Also report it through Diag — the crash file is local only.
            Diag.ping("crash", "${e.javaClass.simpleName}: ${e.message} || ROOT ${root.javaClass.simpleName}: ${root.message}")
            // Null when no handler existed before this one; the safe call then skips the hand-off.
            previous?.uncaughtException(thread, e)
        }
    }

    companion object {
        /** Path of the crash-log file. */
        fun crashFile(app: Application): String =
            File(app.getExternalFilesDir(null) ?: app.filesDir, "valtevik_crash.txt").absolutePath
    }

    // Image loading shares the app's OkHttpClient.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(Net.client)
            .crossfade(true)
            .build()
}
