package com.valtevik.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R
import com.valtevik.tv.data.VodRepository
import com.valtevik.tv.data.model.Library
import com.valtevik.tv.data.model.MediaItem
import com.valtevik.tv.databinding.ActivityCatalogBinding
import com.valtevik.tv.ui.adapter.ChipAdapter
import com.valtevik.tv.ui.adapter.PosterAdapter
import com.valtevik.tv.util.setupAutoGrid
import kotlinx.coroutines.launch
import java.util.Calendar
import kotlin.math.min

/** Browsable catalog with a filter rail and an auto-sized poster grid. */
class CatalogActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCatalogBinding
    private lateinit var posterAdapter: PosterAdapter
    private var libraries: List<Library> = emptyList()
    /** Currently selected library ID ("" = All). */
    private var currentLibraryId: String = ""
    private var selectedLibraryIndex: Int = 0
    private var selectedYear: Int? = null
    private var selectedYearIndex: Int = 0
    private var yearValues: List<Int> = emptyList()
    private lateinit var includeTypes: String
    private var startIndex = 0
    private val pageSize = 60
    private var loading = false
    private var endReached = false
    /**
     * Bumped whenever a new filter load starts. In-flight loads capture it and drop their result
     * if it has changed since they launched.
     */
    private var filterVersion = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCatalogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra, or any value other than KIND_SERIES, shows movies.
        val kind = intent.getStringExtra(EXTRA_KIND) ?: KIND_MOVIES
        val isSeries = kind == KIND_SERIES
        includeTypes = if (isSeries) "Series" else "Movie"
        binding.title.setText(if (isSeries) R.string.series else R.string.movies)

        posterAdapter = PosterAdapter(::openDetail, ::loadMore)
        binding.grid.setHasFixedSize(true)
        binding.grid.itemAnimator = null
        binding.grid.isFocusable = true
        binding.grid.setItemViewCacheSize(24)
        binding.grid.adapter = posterAdapter
        binding.grid.setupAutoGrid(targetItemWidthDp = 164, maxTvColumns = 3)

        binding.libraries.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.libraries.itemAnimator = null
        // Years run from the current year down to 2000 inclusive. With the "All" label added, the
        // chip list is one longer than yearValues.
        yearValues = (Calendar.getInstance().get(Calendar.YEAR) downTo 2000).toList()
        val yearLabels = listOf(getString(R.string.all)) + yearValues.map { it.toString() }
        binding.years.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.years.itemAnimator = null
        binding.years.adapter = ChipAdapter(yearLabels, selectedYearIndex) { index ->
            selectYear(index)
        }
        binding.btnSearch.setOnClickListener { startActivity(SearchActivity.intent(this)) }

        // Safety net: if focus is ever lost to the window, snap it back into the grid.
        binding.grid.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus == null) {
                // Posted so the focus change can settle first. Focus is only recovered if still
                // nothing is focused by then.
                binding.grid.post { if (currentFocus == null) recoverGridFocus() }
            }
        }

        loadLibraries(if (isSeries) "tvshows" else "movies")
    }

    private fun loadLibraries(collectionType: String) {
        lifecycleScope.launch {
            // A failed fetch leaves only the "All" chip.
            libraries = runCatching { VodRepository.getLibraries(collectionType) }.getOrDefault(emptyList())
            val names = listOf(getString(R.string.all)) + libraries.map { it.name }
            binding.libraries.adapter = ChipAdapter(names, 0) { index -> selectLibrary(index) }
            selectLibrary(0)
            // Move focus into the filter rail once it is available.
            binding.libraries.post { focusLibraryRail() }
        }
    }

    private fun selectLibrary(index: Int) {
        selectedLibraryIndex = index
        // Chip 0 is "All", so chip i maps to libraries[i - 1].
        currentLibraryId = if (index == 0) "" else libraries[index - 1].id
        reload()
    }

    private fun selectYear(index: Int) {
        selectedYearIndex = index
        // Chip 0 is "All" (no year filter), so chip i maps to yearValues[i - 1].
        selectedYear = if (index == 0) null else yearValues[index - 1]
        reload()
    }

    private fun reload() {
        // Don't clear and refill the grid while it is computing a layout; retry once it settles.
        if (binding.grid.isComputingLayout) {
            binding.grid.post { reload() }
            return
        }
        // Capture the version before launching so the coroutine can compare it once the fetch
        // returns.
        val version = ++filterVersion
        startIndex = 0
        endReached = false
        loading = true
        // The grid is cleared right away so posters from the previous filter don't stay visible
        // while the new page loads.
        posterAdapter.set(emptyList())
        binding.empty.visibility = View.VISIBLE
        binding.empty.setText(R.string.loading)
        val libraryId = currentLibraryId
        val year = selectedYear
        lifecycleScope.launch {
            val page = runCatching {
                VodRepository.getItems(libraryId, includeTypes = includeTypes, startIndex = 0,
                    limit = pageSize, year = year)
            }.getOrDefault(emptyList())
            if (version != filterVersion) return@launch  // superseded by a newer filter
            // A page shorter than pageSize, including an empty or failed fetch, is taken as the
            // end of the list, and loadMore stops fetching.
            if (page.size < pageSize) endReached = true
            // A reload restarts from offset 0, so the next page begins after this one. loadMore
            // adds to startIndex instead of replacing it.
            startIndex = page.size
            posterAdapter.set(page)
            updateEmpty()
            loading = false
        }
    }

    private fun loadMore() {
        // loading is set before launching, so a second call made before this page arrives does
        // nothing. This keeps two fetches from using the same startIndex.
        if (loading || endReached) return
        loading = true
        val version = filterVersion
        val libraryId = currentLibraryId
        val year = selectedYear
        lifecycleScope.launch {
            val page = runCatching {
                VodRepository.getItems(libraryId, includeTypes = includeTypes,
                    startIndex = startIndex, limit = pageSize, year = year)
            }.getOrNull()
            // The dropped page leaves loading set to true, and the newer reload that superseded it
            // clears it.
            if (version != filterVersion) return@launch  // filter changed mid-flight; drop this page
            // A failed fetch is not the end of the list: the next call tries this page again.
            if (page == null) { loading = false; return@launch }
            if (page.size < pageSize) endReached = true
            startIndex += page.size
            posterAdapter.append(page)
            updateEmpty()
            loading = false
        }
    }

    private fun updateEmpty() {
        binding.empty.visibility = if (posterAdapter.isEmpty()) View.VISIBLE else View.GONE
        // The loading text set by reload is replaced only when the result is empty. Otherwise the
        // view is hidden.
        if (posterAdapter.isEmpty()) binding.empty.setText(R.string.no_content)
    }

    // --- TV D-pad navigation ---
    //
    // D-pad keys are routed explicitly between the search button, the library rail, the year
    // rail and the poster grid. When the focused view is missing or detached, the key is consumed
    // and focus is recovered onto the grid (see handleDpad / focusIsLostOrGhost).

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A failure while handling a D-pad key consumes the key.
        if (event.action == KeyEvent.ACTION_DOWN && isDpadKey(event.keyCode)) {
            // handleDpad returning false falls through to the default key handling. If handleDpad
            // throws, getOrDefault(true) consumes the key.
            if (runCatching { handleDpad(event.keyCode) }.getOrDefault(true)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleDpad(keyCode: Int): Boolean {
        // A ghost-focused key has no usable anchor; re-anchor onto the grid and eat the key.
        if (focusIsLostOrGhost()) {
            recoverGridFocus(); return true
        }
        val focus = currentFocus ?: return false

        // Search button: down drops into the filter rail.
        if (focus.id == R.id.btnSearch) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> focusLibraryRail()
                else -> return false
            }
            return true
        }
        // Library rail: up → search button, down → year sub-tabs.
        if (binding.libraries.findContainingItemView(focus) != null) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> binding.btnSearch.requestFocus()
                KeyEvent.KEYCODE_DPAD_DOWN -> focusYearRail()
                else -> return false
            }
            return true
        }
        // Year sub-tabs: up → filter row, down → grid top.
        if (binding.years.findContainingItemView(focus) != null) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> focusLibraryRail()
                KeyEvent.KEYCODE_DPAD_DOWN -> focusGridTop()
                else -> return false
            }
            return true
        }

        // Poster grid: spatial navigation + end-of-list loadMore.
        val grid = binding.grid
        val pos = grid.findContainingItemView(focus)?.let { grid.getChildAdapterPosition(it) } ?: return false
        if (pos == RecyclerView.NO_POSITION) return false
        // A missing or non-grid layout manager is treated as a single column.
        val span = (grid.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val count = posterAdapter.itemCount
        if (count == 0) return false
        // Start position of the last row. With 10 items and 3 columns, (9 / 3) * 3 = 9, so only
        // position 9 counts as the last row.
        val lastRow = ((count - 1) / span) * span
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (pos < count - 1) focusGridPosition(pos + 1)
            // LEFT stops at the first column instead of wrapping to the end of the previous row.
            // RIGHT does wrap, because it only checks against the last item.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (pos % span != 0) focusGridPosition(pos - 1)
            // In a partial last row, DOWN lands on the final item. With 10 items and 3 columns,
            // position 7 goes to min(10, 9) = 9.
            KeyEvent.KEYCODE_DPAD_DOWN -> when {
                // On the last row, DOWN keeps focus where it is and asks for the next page. The
                // key is still consumed, so focus never leaves the bottom of the grid.
                pos >= lastRow -> if (!endReached) loadMore()
                else -> focusGridPosition(min(pos + span, count - 1))
            }
            // UP from any item in the first row leaves the grid for the year rail.
            KeyEvent.KEYCODE_DPAD_UP -> if (pos < span) focusYearRail() else focusGridPosition(pos - span)
            else -> return false
        }
        return true
    }

    private fun focusGridPosition(position: Int) {
        if (position < 0 || position >= posterAdapter.itemCount) return
        val grid = binding.grid
        val lm = grid.layoutManager ?: return
        val target = lm.findViewByPosition(position)
        if (target != null) {
            target.requestFocus()
        } else {
            grid.scrollToPosition(position)
            // After scrollToPosition the target view does not exist until the next layout pass, so
            // focus is requested then.
            grid.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int,
                                            ol: Int, ot: Int, or_: Int, ob: Int) {
                    // One-shot listener: it removes itself on the first layout change even if the
                    // target is still missing.
                    grid.removeOnLayoutChangeListener(this)
                    grid.layoutManager?.findViewByPosition(position)?.requestFocus()
                }
            })
        }
    }

    private fun focusLibraryRail() = focusRail(binding.libraries, selectedLibraryIndex)

    private fun focusYearRail() = focusRail(binding.years, selectedYearIndex)

    /**
     * Focus [rail]'s chip at [index] with an explicit focus request. If the target chip isn't
     * laid out yet, scroll it into view and retry in a posted callback.
     */
    private fun focusRail(rail: RecyclerView, index: Int) {
        val lm = rail.layoutManager as? LinearLayoutManager ?: return
        val target = lm.findViewByPosition(index)
        if (target != null) {
            target.requestFocus()
        } else {
            rail.scrollToPosition(index)
            // One posted retry only. If the chip is still not laid out, the focus request is
            // skipped.
            rail.post { lm.findViewByPosition(index)?.requestFocus() }
        }
    }

    /**
     * Focuses the first visible grid item via an explicit focus request, or position 0 when no
     * item is visible.
     */
    private fun focusGridTop() {
        val lm = binding.grid.layoutManager as? GridLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        focusGridPosition(if (first != RecyclerView.NO_POSITION) first else 0)
    }

    /**
     * True when nothing is focused, the focused view is detached, or it sits in a grid item
     * that has no adapter position.
     */
    private fun focusIsLostOrGhost(): Boolean {
        val focus = currentFocus ?: return true
        if (!focus.isAttachedToWindow) return true
        // A focused view outside the grid counts as valid focus.
        val pos = binding.grid.findContainingItemView(focus)
            ?.let { binding.grid.getChildAdapterPosition(it) } ?: return false
        return pos == RecyclerView.NO_POSITION
    }

    /**
     * Re-anchor D-pad focus onto a grid poster, preferring the first fully-visible item. Falls
     * back to the library rail if no grid item is on screen (e.g. empty grid).
     */
    private fun recoverGridFocus() {
        val lm = binding.grid.layoutManager as? GridLayoutManager
        val pos = lm?.findFirstCompletelyVisibleItemPosition()?.takeIf { it != RecyclerView.NO_POSITION }
            ?: lm?.findFirstVisibleItemPosition()?.takeIf { it != RecyclerView.NO_POSITION }
        val view = pos?.let { lm?.findViewByPosition(it) }
        // With no grid item on screen, focus goes to the library rail view itself, not a specific
        // chip.
        if (view != null) view.requestFocus() else binding.libraries.requestFocus()
    }

    private fun openDetail(item: MediaItem) =
        startActivity(DetailActivity.intent(this, item.id, item.type))

    private fun isDpadKey(keyCode: Int) = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER

    companion object {
        const val EXTRA_KIND = "kind"
        const val KIND_MOVIES = "movies"
        const val KIND_SERIES = "series"

        fun intent(context: Context, kind: String): Intent =
            Intent(context, CatalogActivity::class.java).putExtra(EXTRA_KIND, kind)
    }
}
