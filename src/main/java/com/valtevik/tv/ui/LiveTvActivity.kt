/*
 * Loads the category list and the full channel list, stores the channels in the shared
 * LiveChannels.all, then filters that list by the chosen chip. Channel numbers and the index
 * handed to the live player are both positions in LiveChannels.all, not in the filtered list, so
 * the player and this screen agree on numbering.
 */
package com.valtevik.tv.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R
import com.valtevik.tv.data.LiveChannels
import com.valtevik.tv.data.LiveTvRepository
import com.valtevik.tv.ui.adapter.ChannelAdapter
import com.valtevik.tv.ui.adapter.ChipAdapter
import kotlinx.coroutines.launch

/** Category chips over a numbered channel list; a channel opens the live player. */
class LiveTvActivity : AppCompatActivity() {

    private lateinit var empty: TextView
    /**
     * indexOf searches the whole list, so a channel opened from a filtered view still gets its
     * global index.
     */
    private val channelAdapter = ChannelAdapter { ch ->
        startActivity(PlayerActivity.liveIntent(this, LiveChannels.all.indexOf(ch)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        empty = findViewById(R.id.empty)
        val categories = findViewById<RecyclerView>(R.id.categories)
        categories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        categories.itemAnimator = null
        val channels = findViewById<RecyclerView>(R.id.channels)
        channels.layoutManager = LinearLayoutManager(this)
        channels.adapter = channelAdapter

        lifecycleScope.launch {
            // If categories fail, only the All chip remains; if channels fail, the list is empty
            // and the no_content text shows.
            val cats = runCatching { LiveTvRepository.getCategories() }.getOrDefault(emptyList())
            // The player zaps through this list and numbers channels by their place in it.
            LiveChannels.all = runCatching { LiveTvRepository.getChannels() }.getOrDefault(emptyList())
            val names = listOf(getString(R.string.all)) + cats.map { it.name }
            // Chip 0 is "All", so chip i maps to cats[i - 1].
            categories.adapter = ChipAdapter(names, 0) { i -> show(if (i == 0) null else cats[i - 1].name) }
            // Start on All, matching chip 0 selected above.
            show(null)
            categories.requestFocus()
        }
    }

    private fun show(category: String?) {
        val all = LiveChannels.all
        val list = if (category == null) all else all.filter { it.category == category }
        // Example: the channel at index 4 of all shows number 5 even when it is first in a
        // filtered list.
        channelAdapter.submit(list) { all.indexOf(it) + 1 }
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        if (list.isEmpty()) empty.setText(R.string.no_content)
    }
}
