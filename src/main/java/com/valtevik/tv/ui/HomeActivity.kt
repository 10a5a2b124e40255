/*
 * Builds the home screen in onCreate: it binds the layout, wires the cards and Profile button,
 * starts loading the item counts, and on a fresh start may play an intro video from a file path
 * passed in the intent. The clock runs as a self-reposting Runnable that onResume starts and
 * onPause stops. The intro's player lives in intro. closeIntro is its only teardown and is reached
 * from playback end, a player error or onStop. While the intro overlay is visible, every key event
 * is consumed.
 */
package com.valtevik.tv.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.valtevik.tv.R
import com.valtevik.tv.data.LiveTvRepository
import com.valtevik.tv.data.Session
import com.valtevik.tv.data.VodRepository
import com.valtevik.tv.databinding.ActivityHomeBinding
import com.valtevik.tv.util.brandText
import com.valtevik.tv.util.Diag
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Home: clock, Profile button and three category cards (Live TV, Movies,
 * Series) with item counts. An optional intro video plays over the screen
 * on first launch.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything reads it; the tickClock Runnable, the listeners and the
     * intro code all go through it.
     */
    private lateinit var b: ActivityHomeBinding
    /**
     * Non-null only between playIntro and closeIntro, which lets onStop tell whether a player
     * still needs releasing.
     */
    private var intro: ExoPlayer? = null

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Each run redraws the time and date, then schedules itself again 20 000 ms later, so the
     * shown minute can lag by up to about 20 seconds; lowercasing turns an "AM"/"PM" marker into
     * "am"/"pm".
     */
    private val tickClock = object : Runnable {
        override fun run() {
            val now = Date()
            b.clock.text = timeFmt.format(now).lowercase(Locale.getDefault())
            b.dateText.text = dateFmt.format(now)
            clockHandler.postDelayed(this, 20_000)
        }
    }
    /**
     * Declared after tickClock, but that is harmless: run reads the formatters only when it
     * executes, after construction has finished.
     */
    private val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("EEE, dd MMM", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diag.log(this, "home onCreate")
        b = ActivityHomeBinding.inflate(layoutInflater).also { setContentView(it.root) }
        b.brand.text = brandText(this)
        Diag.log(this, "home shown")

        // "Last update" line on each card shows today's date.
        val today = dateFmt.format(Date())
        b.liveUpdated.text = getString(R.string.last_update, today)
        b.moviesUpdated.text = getString(R.string.last_update, today)
        b.seriesUpdated.text = getString(R.string.last_update, today)

        b.cardLive.setOnClickListener {
            startActivity(Intent(this, LiveTvActivity::class.java))
        }
        b.cardMovies.setOnClickListener {
            startActivity(CatalogActivity.intent(this, CatalogActivity.KIND_MOVIES))
        }
        b.cardSeries.setOnClickListener {
            startActivity(CatalogActivity.intent(this, CatalogActivity.KIND_SERIES))
        }
        b.btnProfile.setOnClickListener { showProfileDialog() }

        // D-pad navigation: pressing down on a card keeps focus on that card.
        b.cardLive.nextFocusDownId = b.cardLive.id
        b.cardMovies.nextFocusDownId = b.cardMovies.id
        b.cardSeries.nextFocusDownId = b.cardSeries.id
        b.cardLive.requestFocus()

        loadCounts()

        // A null state means a fresh creation, so a recreated activity does not replay the intro;
        // an empty path or a missing file skips it.
        if (savedInstanceState == null) {
            intent.getStringExtra(EXTRA_INTRO)?.takeIf { it.isNotEmpty() }
                ?.let { path -> if (File(path).exists()) playIntro(path) }
        }
    }

    private fun playIntro(path: String) {
        // The overlay is made visible before the player exists, so dispatchKeyEvent starts
        // swallowing keys at once.
        b.introOverlay.visibility = View.VISIBLE
        val player = ExoPlayer.Builder(this).build()
        b.introPlayer.player = player
        b.introPlayer.useController = false
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) closeIntro()
            }
            override fun onPlayerError(error: PlaybackException) = closeIntro()
        })
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        player.playWhenReady = true
        player.prepare()
        // Keeping the player here lets onStop and closeIntro release it.
        intro = player
    }

    private fun closeIntro() {
        // The view is detached before release; when intro is already null, only the views are
        // reset and focus goes back to the Live card.
        b.introPlayer.player = null
        intro?.release()
        intro = null
        b.introOverlay.visibility = View.GONE
        b.cardLive.requestFocus()
    }

    // Swallow all keys while the intro is playing.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // This tests the overlay rather than intro, and returning true marks the event as handled,
        // so Back can't leave the screen during the intro either.
        if (b.introOverlay.visibility == View.VISIBLE) return true
        return super.dispatchKeyEvent(event)
    }

    private fun showProfileDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_profile, null)
        // Uses the display name first, then the username, then the app name when both are empty.
        val name = Session.displayName.ifEmpty {
            Session.username.ifEmpty { getString(R.string.app_name) }
        }
        v.findViewById<TextView>(R.id.username).text = name
        val dialog = AlertDialog.Builder(this).setView(v).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        v.findViewById<View>(R.id.btnLogout).setOnClickListener { dialog.dismiss(); logout() }
        dialog.show()
        // Focus is requested after show, when the dialog's views are attached to its window.
        v.findViewById<View>(R.id.btnLogout).requestFocus()
    }

    private fun logout() {
        // After the session is cleared, the cleared task leaves nothing to go back to from the
        // login screen.
        Session.clear()
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun loadCounts() {
        // Each count has its own runCatching, so one failing source leaves only its card unchanged
        // while the remaining loads still run, one after another, in this order.
        lifecycleScope.launch {
            runCatching {
                val live = LiveTvRepository.getChannels().size
                b.liveCount.text = getString(R.string.channels_count, live)
            }
            runCatching {
                val movies = VodRepository.count("Movie")
                b.moviesCount.text = getString(R.string.movies_count, movies)
            }
            runCatching {
                val series = VodRepository.count("Series")
                b.seriesCount.text = getString(R.string.series_count, series)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // post runs the first tick right away; removeCallbacks in onPause ends the chain, so only
        // one tick is ever pending.
        clockHandler.post(tickClock)
    }

    override fun onPause() {
        super.onPause()
        clockHandler.removeCallbacks(tickClock)
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen releases the intro player for good; coming back does not restart it,
        // because playIntro is only reached from onCreate.
        if (intro != null) closeIntro()
    }

    companion object { const val EXTRA_INTRO = "intro_path" }
}
