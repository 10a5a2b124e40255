/*
 * Drives PlayerActivity under Robolectric against the StandIn server and checks episode switching,
 * the seek steps of held keys, the up-next button and how times are shown. Each test opens the
 * activity through open, which keeps the controller so tearDown can pause, stop and destroy it.
 * The streams helper clears the request log, runs an action and then waits for the player to fetch
 * one video's stream. setUp must run first: it starts the server and logs in, because the Emby
 * routes answer 401 without a token.
 */
package com.valtevik.tv.ui

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.valtevik.tv.R
import com.valtevik.tv.data.AuthRepository
import com.valtevik.tv.data.VodRepository
import com.valtevik.tv.pump
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StandIn

/** The stand-in serves each video as a WAV as long as the item's runtime, so the player learns the duration. */
@RunWith(RobolectricTestRunner::class)
class VodPlayerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<ActivityController<*>>()

    @Before fun setUp() {
        StandIn.start()
        runBlocking { AuthRepository.login("valtevik-tv", "") }
    }

    @After fun tearDown() = opened.forEach { it.pause().stop().destroy() }

    private fun open(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { opened += it }.get()

    /**
     * Sends only a key-down. The repeat argument is the event's repeat count, which the seek
     * checks use to choose the step size.
     */
    private fun PlayerActivity.key(code: Int, repeat: Int = 0) =
        dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Gives -1 when the result intent carries no episode index.
     */
    private fun PlayerActivity.epResult() = shadowOf(this).resultIntent.getIntExtra(PlayerActivity.EXTRA_EP_INDEX, -1)

    /** Clears the log, runs [action], then waits for the player to ask for [id]'s stream. */
    private fun streams(id: String, action: () -> Unit): Boolean {
        StandIn.clearLog()
        action()
        return pump(10000) { StandIn.requests.any { it.startsWith("GET /Videos/$id/stream") } }
    }

    @Test fun seriesPlayerSeeksEpisodesUpNextAndAdvances() {
        // These ids follow the catalog's pattern of series id, season and episode, so they are
        // season 1, episodes 1 to 4, of series se01.
        val ids = (1..4).map { "se01-s1e$it" }
        lateinit var a: PlayerActivity
        assertTrue(streams(ids[0]) {
            a = open(PlayerActivity.seriesIntent(ctx, ArrayList(ids),
                arrayListOf("Arrival", "Low Tide", "Fog Bank", "Open Water"), 0, "Harbour Lights"))
        })
        // 44:00 is the first episode's runtime, which the player learns from the length of its
        // stream. It is shown as minutes and seconds, with no hours.
        assertTrue(pump(10000) { a.text(R.id.timeTotal) == "44:00" })

        assertTrue(streams(ids[1]) { a.findViewById<View>(R.id.btnNext).performClick() })
        // The Next button loads episode 2 and also sets the activity result to that episode's
        // index, 1.
        assertEquals(1, a.epResult())
        assertEquals("Harbour Lights  •  Low Tide", a.text(R.id.vodTitle))
        assertTrue(pump(10000) { a.text(R.id.timeTotal) == "46:00" })
        assertTrue(streams(ids[0]) { a.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS) })
        assertEquals(0, a.epResult())
        assertTrue(pump(10000) { a.text(R.id.timeTotal) == "44:00" })

        // Paused, the position stays where the seeks put it.
        a.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // 45 steps of 60 s cover 2700 s, which is more than the 2640 s episode. So the position
        // ends clamped at 00:00 from any starting point.
        repeat(45) { a.key(KeyEvent.KEYCODE_MEDIA_REWIND, 12) }
        assertEquals("00:00", a.text(R.id.timeCurrent))
        // Held keys step 10 s at repeats 0-1, 20 s at 2-5, 30 s at 6-11, then 60 s.
        val previews = listOf(0, 1, 2, 6, 12).map { a.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, it); a.text(R.id.timeCurrent) }
        assertEquals(listOf("00:10", "00:20", "00:40", "01:10", "02:10"), previews)
        // The bar holds position over duration in thousandths, truncated: 130 s of 2640 s gives
        // 130000 / 2640 = 49.
        assertEquals(130 * 1000 / 2640, a.findViewById<ProgressBar>(R.id.progress).progress)

        val upNext = a.findViewById<View>(R.id.btnNextEpisode)
        // 38 steps of 60 s from 02:10 reach 2410 s (40:10), which is 230 s before the end, and
        // up-next must still be hidden there. Two more steps reach 42:10, 110 s before the end,
        // where it must appear.
        repeat(38) { a.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 12) }
        pump(2500)
        assertEquals("40:10", a.text(R.id.timeCurrent))
        assertEquals(View.GONE, upNext.visibility)
        repeat(2) { a.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 12) }
        assertTrue(pump(5000) { upNext.visibility == View.VISIBLE })
        // Showing the up-next button does not change the episode result.
        assertEquals(0, a.epResult())

        // Playing on, the episode ends and the next one starts.
        assertTrue(streams(ids[1]) { a.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) })
        assertEquals(1, a.epResult())
        assertEquals("Harbour Lights  •  Low Tide", a.text(R.id.vodTitle))
        assertEquals(View.GONE, upNext.visibility)
    }

    @Test fun moviePlayerShowsHoursAndNoEpisodeControls() {
        lateinit var a: PlayerActivity
        assertTrue(streams("mv001") {
            a = open(PlayerActivity.vodIntent(ctx, VodRepository.streamUrl("mv001"), "Amber Coast"))
        })
        // 104 minutes is an hour or more, so it is shown with hours as h:mm:ss.
        assertTrue(pump(10000) { a.text(R.id.timeTotal) == "1:44:00" })
        // A single-video intent carries no episode list, so both episode buttons stay hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnNext).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnPrev).visibility)
    }
}
