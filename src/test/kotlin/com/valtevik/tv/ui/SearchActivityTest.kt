/*
 * Drives the search screen through typed queries to check its debounce, the result grid and the
 * texts shown when there are no results. Requests are read from StandIn's log, which is cleared
 * after login so that terms() sees only search requests. Each term is taken from the searchTerm
 * query parameter.
 */
package com.valtevik.tv.ui

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R
import com.valtevik.tv.data.AuthRepository
import com.valtevik.tv.pump
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @Test
    fun searchAfterDebounceWithPromptAndNoResults() {
        StandIn.start()
        runBlocking { AuthRepository.login("valtevik-tv", "") }
        StandIn.clearLog()
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(SearchActivity::class.java, SearchActivity.intent(app)).setup().get()
        val query = a.findViewById<EditText>(R.id.query)
        val grid = a.findViewById<RecyclerView>(R.id.grid)
        val empty = a.findViewById<TextView>(R.id.empty)
        fun terms() = StandIn.requests.mapNotNull { Regex("searchTerm=(\\w+)").find(it)?.groupValues?.get(1) }

        // Typing "h" then "harbour": only the settled query is searched.
        query.setText("h")
        // Set back to back with no looper time in between, so the pending search for "h" is
        // dropped before it runs.
        query.setText("harbour")
        assertTrue(pump(10000) { grid.adapter!!.itemCount == 3 })
        assertEquals(listOf("harbour"), terms())
        assertEquals(View.GONE, empty.visibility)
        // Lays out the grid so that position 0 has a view holder; the name shows the title
        // followed by the year in brackets.
        grid.layout(0, 0, 1920, 1080)
        assertEquals("Harbour Lights (2021)",
            grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text.toString())

        // Blank input clears the results and shows the prompt at once, with no request; terms()
        // later still holds only two entries.
        query.setText(" ")
        assertEquals(0, grid.adapter!!.itemCount)
        assertEquals(app.getString(R.string.search_prompt), empty.text.toString())
        assertEquals(View.VISIBLE, empty.visibility)

        query.setText("zebra")
        assertTrue(pump(10000) { empty.text.toString() == app.getString(R.string.search_no_results) })
        assertEquals(listOf("harbour", "zebra"), terms())
        assertEquals(0, grid.adapter!!.itemCount)

        // Cleared while its search is loading, the cancelled search leaves the prompt.
        query.setText("amber")
        // 400 ms is long enough for the search to start but not for its reply to arrive, so the
        // loading text is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(app.getString(R.string.loading), empty.text.toString())
        // Clearing now must cancel that search, or its late result would replace the prompt.
        query.setText("")
        pump(1000)
        assertEquals(app.getString(R.string.search_prompt), empty.text.toString())
    }
}
