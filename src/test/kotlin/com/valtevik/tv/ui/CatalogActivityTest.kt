/*
 * Drives the catalog screen under Robolectric on a TV configuration against StandIn, checking the
 * library and year rails, the D-pad focus path, paging and the empty state. setUp runs its steps
 * in a fixed order. It starts StandIn, logs in, switches the UI mode manager to television and
 * clears the request log, and only then opens the "movies" catalog, waiting until its first 60
 * items fill the grid. Each test therefore begins logged in, with a log that holds only the
 * catalog's own requests. grid, libs, years and count are getters, not stored values, because a is
 * assigned only in setUp, so each access looks the view up again. pages() reduces the logged movie
 * requests to short keys that the tests compare.
 */
package com.valtevik.tv.ui

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R
import com.valtevik.tv.data.AuthRepository
import com.valtevik.tv.pump
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandIn

/** A 960x540 dp TV: setupAutoGrid caps the 5 columns that fit at 3. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class CatalogActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: CatalogActivity
    private val grid get() = a.findViewById<RecyclerView>(R.id.grid)
    private val libs get() = a.findViewById<RecyclerView>(R.id.libraries)
    private val years get() = a.findViewById<RecyclerView>(R.id.years)
    private val count get() = grid.adapter!!.itemCount

    @Before
    fun setUp() {
        StandIn.start()
        runBlocking { AuthRepository.login("valtevik-tv", "") }
        shadowOf(app.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        StandIn.clearLog()
        a = Robolectric.buildActivity(CatalogActivity::class.java, CatalogActivity.intent(app, "movies")).setup().get()
        // 60 is the size of the first page: pages() later shows that the next request starts at
        // index 60.
        assertTrue(pump(10000) { count == 60 })
    }

    /** Movie item pages asked for, as "[library] [year] startIndex". */
    private fun pages() = StandIn.requests.filter { "IncludeItemTypes=Movie&" in it }.map { r ->
        Regex("(ParentId|Years|StartIndex)=([\\w-]+)").findAll(r).joinToString(" ") { it.groupValues[2] }
    }

    /**
     * Reads only the children that are laid out, so it lists the chips on screen rather than every
     * item in the adapter.
     */
    private fun RecyclerView.chips() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    /** Robolectric's Activity.currentFocus is only what a test sets: keep it on the window's focus. */
    private fun key(code: Int) {
        shadowOf(a).setCurrentFocus(focus())
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // The pump lets focus moves and posted work settle before the caller asserts.
        pump(300)
    }

    private fun focus() = a.window.currentFocus

    /**
     * Maps the focused view back to its grid position; the !! makes the test fail outright if
     * focus is not inside the grid.
     */
    private fun gridPos() = grid.getChildAdapterPosition(grid.findContainingItemView(focus()!!)!!)

    @Test
    fun moviesCatalog() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals(listOf("All", "Films", "Family Films"), libs.chips())
        // The year rail holds "All" plus every year from the current year Y back to 2000, so it
        // has 1 + (Y - 2000 + 1) items.
        assertEquals(year - 2000 + 2, years.adapter!!.itemCount)
        assertEquals(listOf("All", "$year"), years.chips().take(2))
        // Focus starts on the library rail; D-pad: rail -> years -> grid, DOWN/UP by a row of 3.
        assertTrue(pump { libs.findContainingItemView(focus() ?: libs) != null })
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertSame(years.getChildAt(0), focus())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, gridPos())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // DOWN from position 0 lands on 3 because the grid is capped at three columns.
        assertEquals(3, gridPos())
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0, gridPos())
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertSame(years.getChildAt(0), focus())
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // Comparing the extras as strings checks the same keys and values that
        // DetailActivity.intent builds for the first movie.
        assertEquals(DetailActivity.intent(a, "mv001", "Movie").extras.toString(), detail.extras.toString())
        // The end of the grid brings the rest of the 65 movies.
        grid.scrollToPosition(59)
        assertTrue(pump(10000) { count == 65 })
        // Only two movie pages were requested: the first at 0 and the one the scroll set off at
        // 60. "All" with no year sends neither ParentId nor Years, so only the start index shows.
        assertEquals(listOf("0", "60"), pages())

        a.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // A year with no movies: the empty text.
        val empty = a.findViewById<TextView>(R.id.empty)
        // Child 1 is the current-year chip, since child 0 is "All", as the earlier check showed.
        years.getChildAt(1).performClick()
        assertTrue(pump(10000) { empty.text.toString() == app.getString(R.string.no_content) })
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(0, count)
        // The chosen year goes out as Years=<year>, and the request restarts at StartIndex 0.
        assertEquals("$year 0", pages().last())
    }

    @Test
    fun pagingDropsStalePagesAndStopsAfterAShortOne() {
        // The next page of "All" starts, then Films and All again are chosen before any page lands:
        // both earlier pages are stale and must leave the grid and the paging state alone.
        grid.scrollToPosition(59)
        // Measuring and laying out at the current size binds position 59, so the next-page request
        // is already in flight before the library chips are clicked.
        grid.measure(MeasureSpec.makeMeasureSpec(grid.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(grid.height, MeasureSpec.EXACTLY))
        grid.layout(grid.left, grid.top, grid.right, grid.bottom)
        libs.getChildAt(1).performClick()
        libs.getChildAt(0).performClick()
        // Four requests: All's first page, All's page at 60, Films' first page and All's first
        // page again. The grid must hold the 60 items of the fresh All list, not anything from the
        // stale replies.
        assertTrue(pump(10000) { pages().size == 4 && count == 60 })
        grid.scrollToPosition(59)
        assertTrue(pump(10000) { count == 65 })
        // Sorted because the replies may land in any order. The second "60" comes from scrolling
        // the fresh All list, which shows that paging restarted from its first page.
        assertEquals(listOf("0", "0", "60", "60", "lib-films 0"), pages().sorted())
        // The short page of 5 ended the list: the end of the grid asks for nothing more.
        grid.scrollToPosition(64)
        pump(1000)
        // Still five requests: the last page held 5 items (65 - 60), fewer than a full page, which
        // ended the list.
        assertEquals(5, pages().size)
    }
}
