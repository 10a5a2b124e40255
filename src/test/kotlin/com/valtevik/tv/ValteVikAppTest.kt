/*
 * Robolectric tests of app-wide wiring: start-up reports, Coil sharing Net.client, the crash
 * handler and CrashActivity, and Diag's journal and pings. Reports are checked by waiting for
 * exact lines in StandIn.diag, shaped event|detail|token. The server log is cleared once per
 * class, so the app's own start events stay visible to every test.
 */
package com.valtevik.tv

import android.widget.Button
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.valtevik.tv.data.Net
import com.valtevik.tv.data.ServerConfig.BUILD_TOKEN
import com.valtevik.tv.data.Session
import com.valtevik.tv.ui.CrashActivity
import com.valtevik.tv.ui.SplashActivity
import com.valtevik.tv.util.Diag
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ValteVikAppTest {
    companion object {
        /** Runs before this class's apps start, so the log then holds only their reports. */
        @BeforeClass @JvmStatic fun server() { StandIn.start(); StandIn.clearLog() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Waits up to ten seconds of real time for the exact line to show up.
     */
    private fun reported(line: String) = pump(10_000) { line in StandIn.diag }

    @Test fun startInitsSessionAndSharesClientWithCoil() {
        assertFalse(Session.isLoggedIn)
        assertTrue(reported("app-ready||$BUILD_TOKEN"))
        pump(300) // the start reports' connections settle
        // An image Coil fetches (from a new address, so from no cache) leaves its connection in Net.client's pool.
        Net.client.connectionPool.evictAll()
        var loaded = false
        val logo = "${StandIn.origin}/live/101/logo.png?${System.nanoTime()}"
        Coil.imageLoader(app).enqueue(ImageRequest.Builder(app).data(logo)
            .allowHardware(false).listener(onSuccess = { _, _ -> loaded = true }).build())
        assertTrue(pump(10_000) { loaded })
        // After evictAll, a pooled connection can only come from Coil's fetch, which shows that
        // Coil uses Net.client.
        assertTrue(Net.client.connectionPool.connectionCount() > 0)
    }

    @Test fun crashIsWrittenShownAndCleared() {
        val file = File(ValteVikApp.crashFile(app))
        // Calls the default handler directly, as the runtime would for an uncaught throw; the file
        // must be written before it returns.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom", RuntimeException("deep")))
        assertTrue(file.readText().contains("IllegalStateException: boom"))
        // The detail carries the message, then " || ROOT " and the innermost cause.
        assertTrue(reported("crash|IllegalStateException: boom || ROOT RuntimeException: deep|$BUILD_TOKEN"))
        val crash = Robolectric.buildActivity(CrashActivity::class.java).setup().get()
        assertTrue(crash.findViewById<TextView>(R.id.trace).text.contains("IllegalStateException: boom"))
        assertEquals(file.absolutePath, crash.findViewById<TextView>(R.id.path).text.toString())
        // Continue deletes the crash file, starts SplashActivity and finishes.
        crash.findViewById<Button>(R.id.btnContinue).performClick()
        assertFalse(file.exists())
        assertEquals(SplashActivity::class.java.name, shadowOf(crash).nextStartedActivity.component!!.className)
        assertTrue(crash.isFinishing)
    }

    @Test fun diagKeepsJournalAndReportsEvents() {
        Diag.begin(app)
        Diag.log(app, "old")
        // The second begin empties the journal, so "old" and the first launch line are gone.
        Diag.begin(app)
        Diag.log(app, "one")
        Diag.log(app, "two")
        // substringAfter(' ') drops the timestamp in front of each message.
        val lines = File(app.filesDir, "launch_journal.txt").readLines().map { it.substringAfter(' ') }
        assertEquals(listOf("launch", "one", "two"), lines)
        Diag.ping("probe", "a b")
        assertTrue(reported("probe|a b|$BUILD_TOKEN"))
        // Start events have an empty detail; they remain because the log was last cleared before
        // the apps started.
        for (e in listOf("attach", "app-create", "app-ready")) assertTrue(e, reported("$e||$BUILD_TOKEN"))
    }
}
