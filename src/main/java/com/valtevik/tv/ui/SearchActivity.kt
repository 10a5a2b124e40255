/*
 * Runs a search screen for remote-driven browsing: a text field above a poster grid. Each edit
 * schedules a delayed search in the activity's lifecycle scope, and pressing the keyboard's search
 * action runs one at once. Both paths share the searchJob field, so a newer query cancels whatever
 * search is pending or running. Results go into the adapter, and one message view shows the
 * prompt, loading, or no-results text. D-pad presses are intercepted and turned into explicit grid
 * positions, moving focus between the field and the poster cells, and a clicked poster opens its
 * detail screen.
 */
package com.valtevik.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R
import com.valtevik.tv.data.VodRepository
import com.valtevik.tv.data.model.MediaItem
import com.valtevik.tv.databinding.ActivitySearchBinding
import com.valtevik.tv.ui.adapter.PosterAdapter
import com.valtevik.tv.util.setupAutoGrid
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity() {

    companion object {
        fun intent(context: Context) = Intent(context, SearchActivity::class.java)
    }

    private lateinit var binding: ActivitySearchBinding
    private lateinit var posterAdapter: PosterAdapter
    /**
     * The one pending or running search; scheduleSearch and runSearch cancel it before replacing
     * it.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        posterAdapter = PosterAdapter({ openDetail(it) })
        binding.grid.setHasFixedSize(true)
        binding.grid.itemAnimator = null
        binding.grid.isFocusable = true
        binding.grid.setItemViewCacheSize(24)
        binding.grid.adapter = posterAdapter
        binding.grid.setupAutoGrid(164, 3)
        binding.query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                scheduleSearch(s?.toString().orEmpty())
            }
        })
        binding.query.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search action skips the typing delay, and returning true consumes the
                // action.
                runSearch(binding.query.text?.toString().orEmpty())
                true
            } else {
                false
            }
        }
        binding.query.requestFocus()
        // Posted so the keyboard request runs after onCreate returns, once the field has taken
        // focus.
        binding.query.post {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(binding.query, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * A blank or whitespace-only query cancels any search in flight, clears the grid and restores
     * the prompt instead of searching.
     */
    private fun scheduleSearch(query: String) {
        searchJob?.cancel()
        if (query.isBlank()) {
            posterAdapter.set(emptyList())
            showMessage(R.string.search_prompt)
            return
        }
        // Debounce typing before searching
        searchJob = lifecycleScope.launch {
            delay(350)
            runSearch(query)
        }
    }

    private fun runSearch(query: String) {
        // A blank query does nothing here and leaves the current list in place. Clearing only
        // happens through scheduleSearch.
        if (query.isBlank()) return
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            showMessage(R.string.loading)
            // A failed search shows the same no-results message as an empty result. A cancelled
            // one stops here and leaves the list and message to the newer query.
            val results = runCatching { VodRepository.search(query) }.getOrDefault(emptyList())
            ensureActive()
            posterAdapter.set(results)
            if (results.isEmpty()) {
                showMessage(R.string.search_no_results)
            } else {
                binding.empty.visibility = View.GONE
            }
        }
    }

    private fun showMessage(res: Int) {
        binding.empty.setText(res)
        binding.empty.visibility = View.VISIBLE
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down D-pad presses are routed, so key-up events and other keys keep default
        // handling.
        if (event.action == KeyEvent.ACTION_DOWN && isDpadKey(event.keyCode)) {
            // If handleDpad throws, the key falls back to the default focus search instead of
            // being consumed.
            val handled = runCatching { handleDpad(event.keyCode) }.getOrDefault(false)
            if (handled) return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleDpad(keyCode: Int): Boolean {
        // This handler needs a focused view. The field's only custom move is Down into the first
        // cell. Otherwise the grid cell holding focus decides the move.
        val focus = currentFocus ?: return false
        if (focus.id == R.id.query) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && posterAdapter.itemCount > 0) {
                focusGridPosition(0)
                return true
            }
            return false
        }
        val itemView = binding.grid.findContainingItemView(focus) ?: return false
        val pos = binding.grid.getChildAdapterPosition(itemView)
        if (pos == RecyclerView.NO_POSITION) return false

        val lm = binding.grid.layoutManager as? GridLayoutManager
        val spanCount = lm?.spanCount ?: 1
        val itemCount = posterAdapter.itemCount
        if (itemCount == 0) return false
        val lastPos = itemCount - 1
        // Index of the first cell in the bottom row. For example, with 4 columns and 10 items,
        // lastPos is 9 and lastRowStart is 8.
        val lastRowStart = (lastPos / spanCount) * spanCount

        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (pos >= spanCount) {
                    focusGridPosition(pos - spanCount)
                } else {
                    binding.query.requestFocus()
                }
                // The key is consumed even when focus stays put, so the default search never moves
                // focus outside the grid.
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down from a row above the last one lands on the cell below, or on the last item
                // if that row is short. With 4 columns and 10 items, pos 6 goes to min(10, 9) = 9.
                // Positions 8 and 9 stay where they are.
                if (pos < lastRowStart) {
                    val target = minOf(pos + spanCount, lastPos)
                    focusGridPosition(target)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left stops at the first column: with 4 columns, pos 4 stays and pos 5 moves to
                // 4.
                if (pos % spanCount != 0) {
                    focusGridPosition(pos - 1)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right moves in adapter order, so the last cell of a row wraps to the first cell
                // of the next row.
                if (pos < lastPos) {
                    focusGridPosition(pos + 1)
                }
                true
            }
            else -> false
        }
    }

    private fun focusGridPosition(pos: Int) {
        // Positions outside the current adapter range are ignored.
        if (pos < 0 || pos >= posterAdapter.itemCount) return
        val lm = binding.grid.layoutManager ?: return
        val child = lm.findViewByPosition(pos)
        if (child != null) {
            child.requestFocus()
        } else {
            // Item not laid out yet: scroll to it and focus once layout completes
            binding.grid.scrollToPosition(pos)
            binding.grid.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself on the first layout so it fires only once. If
                    // the position still has no view then, focus does not move.
                    binding.grid.removeOnLayoutChangeListener(this)
                    binding.grid.layoutManager?.findViewByPosition(pos)?.requestFocus()
                }
            })
        }
    }

    private fun openDetail(item: MediaItem) {
        startActivity(DetailActivity.intent(this, item.id, item.type))
    }

    private fun isDpadKey(keyCode: Int) = keyCode == KeyEvent.KEYCODE_DPAD_UP ||
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
}
