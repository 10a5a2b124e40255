/*
 * Covers the intro video that the splash fetches and home plays, the home screen's counters, clock
 * and cards, and logout from the profile dialog. Each test starts StandIn, and restore turns its
 * introVideo flag off again so one test's intro cannot reach the next. The intro reaches
 * HomeActivity as the "intro_path" extra, which intent() adds only when given one, so home() opens
 * without the overlay. back() sends a full down/up BACK pair and reports isFinishing, which tells
 * whether the overlay swallowed the key.
 */
package com.valtevik.tv.ui

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.valtevik.tv.R
import com.valtevik.tv.data.AuthRepository
import com.valtevik.tv.data.Session
import com.valtevik.tv.pump
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() = StandIn.start()
    @After fun restore() { StandIn.introVideo = false }

    private fun intent(intro: String? = null) =
        Intent(app, HomeActivity::class.java).apply { intro?.let { putExtra("intro_path", it) } }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java, intent()).setup().get()

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** BACK reaches the activity (and finishes it) only when the intro does not swallow it. */
    private fun HomeActivity.back(): Boolean {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        return isFinishing
    }

    @Test fun splashFetchesIntroThatPlaysOverHomeUntilItEnds() {
        StandIn.introVideo = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Allows 20 s because the splash must sign in and fetch the intro file before it starts
        // home.
        assertTrue(pump(20_000) { shadowOf(splash).peekNextStartedActivity() != null })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        val file = File(app.cacheDir, "intro.mp4")
        assertEquals(file.absolutePath, next.getStringExtra("intro_path"))
        // The intro is saved in the cache as intro.mp4 and must not be empty.
        assertTrue(file.length() > 0)

        val h = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        val overlay = h.findViewById<View>(R.id.introOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // While the overlay shows, BACK is consumed and home stays open.
        assertFalse(h.back())
        // The overlay hides itself once the video ends, and from then on BACK finishes home.
        assertTrue(pump(10_000) { overlay.visibility == View.GONE })
        assertTrue(h.back())
    }

    @Test fun introClosesOnPlaybackError() {
        // A file that holds text rather than media makes playback fail.
        val bad = File(app.cacheDir, "bad.mp4").apply { writeText("not media") }
        // Only created, not started, so the overlay can be seen before playback begins; the error
        // comes after start, resume and visible.
        val c = Robolectric.buildActivity(HomeActivity::class.java, intent(bad.path)).create()
        val overlay = c.get().findViewById<View>(R.id.introOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        c.start().resume().visible()
        assertTrue(pump(10_000) { overlay.visibility == View.GONE })
        assertTrue(c.get().back())
    }

    @Test fun homeShowsClockCountsAndOpensTheCards() {
        runBlocking { AuthRepository.login("valtevik-tv", "") }
        val h = home()
        val counts = listOf(R.id.liveCount, R.id.moviesCount, R.id.seriesCount)
        // Waits until all three counters begin with a digit, which means their counts have loaded.
        assertTrue(pump(10_000) { counts.all { h.text(it)[0].isDigit() } })
        // stubs/catalog.json: channels 101-104, 201-204, 301-304; movies mv001-mv065; series se01, se02.
        assertEquals(listOf("12 channels", "65 movies", "2 series"), counts.map { h.text(it) })
        // The message argument prints the clock text if the check fails; the clock must read as
        // 12-hour h:mm followed by am or pm.
        assertTrue(h.text(R.id.clock), Regex("\\d{1,2}:\\d{2} [ap]m").matches(h.text(R.id.clock)))
        // Formatted with the default locale, so the expected text follows whatever locale the test
        // JVM runs in.
        val today = SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).format(Date())
        assertEquals(today, h.text(R.id.dateText))
        for (id in listOf(R.id.liveUpdated, R.id.moviesUpdated, R.id.seriesUpdated)) {
            // Each card's update line is the last_update string filled in with today's date.
            assertEquals(h.getString(R.string.last_update, today), h.text(id))
        }
        val opened = listOf(R.id.cardLive, R.id.cardMovies, R.id.cardSeries).map {
            h.findViewById<View>(it).performClick()
            // Only the simple class name and the "kind" extra are kept; the live TV card sends no
            // kind, hence null.
            shadowOf(h).nextStartedActivity.let { i -> i.component!!.className.substringAfterLast('.') to i.getStringExtra("kind") }
        }
        assertEquals(listOf("LiveTvActivity" to null, "CatalogActivity" to "movies", "CatalogActivity" to "series"), opened)
    }

    @Test fun profileShowsNameAndLogoutOpensLogin() {
        // Logs in as a named user so that the dialog shows that user's display name, not the
        // device account's.
        runBlocking { AuthRepository.login("anna", "secret") }
        val h = home()
        h.findViewById<View>(R.id.btnProfile).performClick()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("Anna Lind", d.findViewById<TextView>(R.id.username).text.toString())
        d.findViewById<View>(R.id.btnLogout).performClick()
        // Logout clears the session: it is no longer logged in and the username is empty.
        assertFalse(Session.isLoggedIn)
        assertEquals("", Session.username)
        val next = shadowOf(h).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // NEW_TASK with CLEAR_TASK leaves login as the only activity; the mask ignores any other
        // flags the intent carries.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, next.flags and flags)
        assertTrue(h.isFinishing)
    }
}
