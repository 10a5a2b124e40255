/*
 * Loads one VOD item by the id in its intent and fills the detail screen from it. A movie gets a
 * Play row that starts the player on its stream URL; a series gets season chips, and each chip
 * loads that season's episodes into episodeAdapter. Clicking an episode sends the player the whole
 * season's ids and names plus the clicked index, and the player's result marks the last played
 * episode.
 */
package com.valtevik.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.valtevik.tv.R
import com.valtevik.tv.data.VodRepository
import com.valtevik.tv.data.model.Episode
import com.valtevik.tv.ui.adapter.ChipAdapter
import com.valtevik.tv.ui.adapter.EpisodeAdapter
import kotlinx.coroutines.launch

/** A movie or series: artwork, text, Play for a movie, season chips and episodes for a series. */
class DetailActivity : AppCompatActivity() {

    private val episodeAdapter = EpisodeAdapter(::playEpisode)
    /**
     * The season loaded last; playEpisode builds its lists from it, so the index it sends matches
     * this order.
     */
    private var episodes: List<Episode> = emptyList()
    private var seriesName = ""

    /** The player returns the episode it played last; it is marked in the list. */
    private val playerResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getIntExtra(PlayerActivity.EXTRA_EP_INDEX, -1)?.let { episodeAdapter.setCurrent(it) }
    }

    /**
     * playerResult is registered as a field, so it exists before the activity starts, as the
     * result API requires; a returned intent without the extra marks index -1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        val title = findViewById<TextView>(R.id.title)
        findViewById<RecyclerView>(R.id.episodes).apply {
            layoutManager = LinearLayoutManager(this@DetailActivity)
            adapter = episodeAdapter
        }

        lifecycleScope.launch {
            // A thrown error and a null result both end in the no_content title.
            val d = runCatching { VodRepository.getDetails(id) }.getOrNull()
            if (d == null) {
                title.setText(R.string.no_content)
                return@launch
            }
            seriesName = d.name
            findViewById<ImageView>(R.id.backdrop).load(d.backdropUrl)
            findViewById<ImageView>(R.id.poster).load(d.posterUrl) {
                placeholder(R.drawable.ic_poster_placeholder)
                error(R.drawable.ic_poster_placeholder)
            }
            title.text = d.name
            // Absent parts are dropped: year 2019, 104 minutes and no genres give "2019  •  104
            // min", since an empty genre string turns into null.
            findViewById<TextView>(R.id.meta).text = listOfNotNull(
                d.year?.toString(),
                d.runtimeMinutes?.let { "$it min" },
                d.genres.joinToString(", ").ifEmpty { null },
            ).joinToString("  •  ")
            findViewById<TextView>(R.id.overview).text = d.overview
            if (d.isSeries) {
                loadSeasons(d.id)
            } else {
                val play = findViewById<View>(R.id.playRow)
                play.visibility = View.VISIBLE
                play.setOnClickListener {
                    startActivity(PlayerActivity.vodIntent(this@DetailActivity, VodRepository.streamUrl(d.id), d.name))
                }
                play.requestFocus()
            }
        }
    }

    private suspend fun loadSeasons(seriesId: String) {
        // A failed season request yields no chips and loads no episodes.
        val seasons = runCatching { VodRepository.getSeasons(seriesId) }.getOrDefault(emptyList())
        findViewById<RecyclerView>(R.id.seasons).apply {
            layoutManager = LinearLayoutManager(this@DetailActivity, LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = null
            // Chip i stands for seasons[i], and chip 0 starts selected to match the first season
            // loaded below.
            adapter = ChipAdapter(seasons.map { it.name }, 0) { i -> loadEpisodes(seriesId, seasons[i].id) }
        }
        seasons.firstOrNull()?.let { loadEpisodes(seriesId, it.id) }
    }

    private fun loadEpisodes(seriesId: String, seasonId: String) {
        // Each chip press starts its own coroutine and none is cancelled, so the list shown comes
        // from whichever request finishes last.
        lifecycleScope.launch {
            episodes = runCatching { VodRepository.getEpisodes(seriesId, seasonId) }.getOrDefault(emptyList())
            episodeAdapter.submit(episodes)
        }
    }

    private fun playEpisode(ep: Episode) {
        // ep is found in episodes by equals; one that is not in the current list gives index -1.
        playerResult.launch(
            PlayerActivity.seriesIntent(
                this, ArrayList(episodes.map { it.id }), ArrayList(episodes.map { it.name }),
                episodes.indexOf(ep), seriesName,
            )
        )
    }

    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_TYPE = "type"

        fun intent(context: Context, id: String, type: String): Intent =
            Intent(context, DetailActivity::class.java).putExtra(EXTRA_ID, id).putExtra(EXTRA_TYPE, type)
    }
}
