/*
 * Tests the live TV list and the full-screen live player: category chips, channel numbering,
 * zapping, number entry and the channel menu. Every activity is opened through open, which records
 * its controller so that tearDown can pause, stop and destroy it. tearDown then empties
 * LiveChannels.all, the shared channel list the player indexes into. player() fills that list from
 * LiveTvRepository before launching, because PlayerActivity.liveIntent carries only an index.
 * setUp clears StandIn's request log, so streamAsked sees only requests made during the test.
 */
package com.valtevik.tv.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R
import com.valtevik.tv.data.LiveChannels
import com.valtevik.tv.data.LiveTvRepository
import com.valtevik.tv.pump
import com.valtevik.tv.ui.adapter.ChannelAdapter
import com.valtevik.tv.ui.adapter.ChannelMenuAdapter
import com.valtevik.tv.ui.adapter.ChipAdapter
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<ActivityController<*>>()

    @Before fun setUp() { StandIn.start(); StandIn.clearLog() }
    /**
     * Destroying the activities ends their playback and timers, and emptying LiveChannels.all
     * keeps one test's channel list out of the next.
     */
    @After fun tearDown() { opened.forEach { it.pause().stop().destroy() }; LiveChannels.all = emptyList() }

    private fun <T : Activity> open(c: ActivityController<T>): T = c.setup().also { opened += it }.get()

    /**
     * mapNotNull skips positions that have no bound holder, so the result counts only rows that
     * are laid out.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it) }

    @Test fun listShowsChipsAndNumberedChannelsAndOpensThePlayer() {
        val a = open(Robolectric.buildActivity(LiveTvActivity::class.java))
        val chips = a.findViewById<RecyclerView>(R.id.categories)
        val list = a.findViewById<RecyclerView>(R.id.channels)
        // 12 channels, and 4 chips: "All" plus three categories.
        assertTrue(pump(10000) { list.adapter!!.itemCount == 12 && rows(chips).size == 4 })
        assertEquals(12, LiveChannels.all.size)
        assertEquals(listOf("All", "News", "Sport", "Kids"), rows(chips).map { (it as ChipAdapter.VH).b.chip.text.toString() })
        // A channel's number is its list position plus 1, followed by two spaces and the name.
        assertEquals("1  Nordic News 24", (rows(list)[0] as ChannelAdapter.VH).b.name.text.toString())

        // On a TV the remote moves focus onto the chip before OK clicks it.
        (rows(chips)[2] as ChipAdapter.VH).b.chip.apply { requestFocus(); performClick() }
        pump(500)
        // The Sport chip, at index 2, leaves 4 channels in the list.
        assertEquals(4, rows(list).size)
        val first = rows(list)[0] as ChannelAdapter.VH
        assertEquals("5  Arena One", first.b.name.text.toString())
        first.b.root.performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(PlayerActivity.TYPE_LIVE, started.getStringExtra(PlayerActivity.EXTRA_TYPE))
        // The index is 4, the channel's place in the full list, not 0 in the filtered one; "Arena
        // One" is number 5.
        assertEquals(4, started.getIntExtra(PlayerActivity.EXTRA_INDEX, -1))
    }

    private fun player(index: Int): PlayerActivity {
        LiveChannels.all = runBlocking { LiveTvRepository.getChannels() }
        return open(Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.liveIntent(ctx, index)))
    }

    private fun PlayerActivity.key(vararg codes: Int) = codes.forEach {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    private fun PlayerActivity.banner() = findViewById<TextView>(R.id.channelBanner).text.toString()

    /** Waits for the channel's playlist request and checks each one carried X-Stream-Auth. */
    private fun streamAsked(id: Int): Boolean {
        val lines = { StandIn.requests.filter { it.startsWith("GET /live/$id/index.m3u8") } }
        // Every matching line must end in stream-auth=yes, so one request without it fails the
        // check.
        return pump(10000) { lines().isNotEmpty() } && lines().all { it.endsWith("stream-auth=yes") }
    }

    @Test fun playerZapsWithAuthNumbersBannerAndMenu() {
        // Index 11 is the last of the 12 channels, shown as number 12.
        val a = player(11)
        assertTrue(streamAsked(304))
        assertEquals("12   •   Family Fun", a.banner())

        // CHANNEL_UP on the last channel wraps round to the first.
        a.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("1   •   Nordic News 24", a.banner())
        assertTrue(streamAsked(101))

        // Two digits fill the entry and commit at once: number 10 is index 9.
        a.key(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0)
        assertEquals("10   •   Little Learners", a.banner())
        assertTrue(streamAsked(302))

        // DPAD_CENTER opens the channel menu, where the current channel is drawn bold in the
        // accent colour.
        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val menu = a.findViewById<RecyclerView>(R.id.channelList)
        assertTrue(pump(3000) { a.findViewById<View>(R.id.channelMenu).isShown && rows(menu).size > 1 })
        val accent = ContextCompat.getColor(a, R.color.accent)
        val marked = rows(menu).map { it as ChannelMenuAdapter.VH }
            .filter { it.b.name.currentTextColor == accent && it.b.name.typeface?.style == Typeface.BOLD }
        // Only row 9, that is channel 10, is marked.
        assertEquals(listOf(9), marked.map { it.bindingAdapterPosition })
        assertEquals("Little Learners", marked[0].b.name.text.toString())
    }

    @Test fun numberEntryIgnoresZeroAndTooHighAndCommitsShortEntryAfterTimeout() {
        // Index 1 is channel 2.
        val a = player(1)
        val input = a.findViewById<TextView>(R.id.numberInput)
        val before = "2   •   Harbour Radio TV"
        assertEquals(before, a.banner())
        // Two digits (the channel count's length) commit at once: 00 and 13 change nothing.
        for (entry in listOf(intArrayOf(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0), intArrayOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3))) {
            a.key(*entry)
            assertEquals(before, a.banner())
            assertEquals(View.GONE, input.visibility)
        }

        // A single digit shows in the entry box and waits for more.
        a.key(KeyEvent.KEYCODE_3)
        assertEquals("3", input.text.toString())
        // Nothing is committed after 1500 ms, but it is by 1700 ms, so the entry timeout falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(before, a.banner())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("3   •   City Report", a.banner())
        assertEquals(View.GONE, input.visibility)
    }
}
