/*
 * Opens the detail screen for a movie and for a series against StandIn, checking the metadata
 * shown, the intents that start the player and the mark on the episode the player returns. setUp
 * starts StandIn and logs in before each test. open builds the activity through
 * DetailActivity.intent from an item id and type. texts forces a full 1920x1080 measure and layout
 * so that every row of a short list has a bound view holder before its text is read.
 */
package com.valtevik.tv.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R
import com.valtevik.tv.data.AuthRepository
import com.valtevik.tv.data.VodRepository
import com.valtevik.tv.pump
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        runBlocking { AuthRepository.login("valtevik-tv", "") }
    }

    private fun open(id: String, type: String) =
        Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.intent(app, id, type)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Texts of [id] in the rows of a list, laid out in full. */
    private fun RecyclerView.texts(id: Int): List<String> {
        // Without a layout pass the list has no view holders, and findViewHolderForAdapterPosition
        // returns null, which the !! turns into a failure.
        measure(MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY))
        layout(0, 0, 1920, 1080)
        // Reads every adapter position, so a list longer than fits in 1080 px fails here rather
        // than quietly dropping rows.
        return (0 until adapter!!.itemCount).map {
            findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    @Test
    fun moviePlays() {
        val a = open("mv003", "Movie")
        assertTrue(pump(10000) { a.text(R.id.title) == "Winter Harbour" })
        assertEquals("2020  •  112 min  •  Drama, Romance", a.text(R.id.meta))
        assertEquals("Winter Harbour is a 2020 drama and romance film.", a.text(R.id.overview))
        a.findViewById<View>(R.id.playRow).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The player must receive exactly the URL that VodRepository.streamUrl builds for the same
        // id.
        assertEquals(VodRepository.streamUrl("mv003"), play.getStringExtra(PlayerActivity.EXTRA_URL))
    }

    @Test
    fun seriesSeasonsEpisodesAndPlayingMark() {
        val a = open("se01", "Series")
        val seasons = a.findViewById<RecyclerView>(R.id.seasons)
        val episodes = a.findViewById<RecyclerView>(R.id.episodes)
        // Four episodes is the first season's count; waiting for it means both the seasons and the
        // first season's episodes have loaded.
        assertTrue(pump(10000) { episodes.adapter!!.itemCount == 4 })
        assertEquals(listOf("Season 1", "Season 2"), seasons.texts(R.id.chip))
        assertEquals("1. Arrival", episodes.texts(R.id.title)[0])
        // As on a TV: focus moves onto the "Season 2" chip (which selects it) and OK is pressed.
        seasons.findViewHolderForAdapterPosition(1)!!.itemView.apply { requestFocus(); performClick() }
        assertTrue(pump(10000) { episodes.texts(R.id.title)[0] == "1. Return" })
        pump(1000)  // the choice stays: focus does not fall back onto "Season 1"
        assertEquals(listOf("1. Return", "2. Breakwater", "3. Night Crossing", "4. Landfall"), episodes.texts(R.id.title))

        episodes.findViewHolderForAdapterPosition(1)!!.itemView.apply { requestFocus(); performClick() }
        val play = shadowOf(a).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, play.intent.component!!.className)
        // The player gets all the season's episode ids in order, plus the position of the clicked
        // row: 1 out of 0 to 3.
        assertEquals((1..4).map { "se01-s2e$it" }, play.intent.getStringArrayListExtra(PlayerActivity.EXTRA_EP_IDS))
        assertEquals(1, play.intent.getIntExtra(PlayerActivity.EXTRA_EP_INDEX, -1))
        // The player played on to episode 3 and returns it: that row is marked.
        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, Intent().putExtra(PlayerActivity.EXTRA_EP_INDEX, 2))
        pump(300)
        assertEquals(listOf("1. Return", "2. Breakwater", "▶  3. Night Crossing", "4. Landfall"), episodes.texts(R.id.title))
    }
}
