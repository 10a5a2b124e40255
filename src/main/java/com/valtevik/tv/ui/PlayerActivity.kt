/*
 * Plays either a live channel list or a single video or series of episodes full screen in one
 * ExoPlayer, with the mode fixed in onCreate from the intent's type extra. onCreate reads the
 * extras and builds the player, then startPlayback picks what to load; each load goes through
 * setMedia, which resets the recovery and stall state. All timed behaviour runs as runnables on
 * one main-thread Handler: number-entry commit, banner hide, seek commit, controls hide, error
 * retry, and polling ticks for stalls, progress and the up-next prompt. VOD keys are intercepted
 * in dispatchKeyEvent and drive a three-state controls machine, while live keys arrive in
 * onKeyDown for zapping, digit entry and the channel menu. onStop clears every pending callback
 * and releases the player, and onRestart rebuilds it.
 */
package com.valtevik.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.valtevik.tv.R
import com.valtevik.tv.data.LiveChannels
import com.valtevik.tv.data.LiveTvRepository
import com.valtevik.tv.data.Net
import com.valtevik.tv.data.VodRepository
import com.valtevik.tv.data.model.Channel
import com.valtevik.tv.databinding.ActivityPlayerBinding
import com.valtevik.tv.ui.adapter.ChannelMenuAdapter
import java.util.concurrent.TimeUnit
import kotlin.math.max

/** Fullscreen ExoPlayer with live-channel zapping and VOD transport. */
class PlayerActivity : AppCompatActivity() {

    /**
     * Which part of the VOD overlay has focus. HIDDEN means no overlay. SCRUBBER means left and
     * right seek. BUTTONS means left and right move focus between buttons, because onVodKeyDown
     * returns false for them.
     */
    private enum class Controls { HIDDEN, SCRUBBER, BUTTONS }

    /**
     * Intent extra keys shared with callers, and the delays in milliseconds used by the Handler
     * runnables below.
     */
    companion object {
        const val EXTRA_TYPE = "type"
        const val TYPE_LIVE = "live"
        const val TYPE_VOD = "vod"
        const val EXTRA_INDEX = "index"
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        const val EXTRA_EP_IDS = "ep_ids"
        const val EXTRA_EP_NAMES = "ep_names"
        const val EXTRA_EP_INDEX = "ep_index"

        /**
         * Time after the last digit before a partial channel number is committed.
         */
        private const val NUMBER_TIMEOUT_MS = 1600L
        private const val BANNER_MS = 3000L
        private const val CONTROLS_TIMEOUT_MS = 4500L
        private const val SEEK_COMMIT_MS = 350L
        /**
         * The next-episode button appears when at most two minutes remain.
         */
        private const val UP_NEXT_WINDOW_MS = 120_000L
        /**
         * While playing, this long with no new rendered frames triggers a silent restart. Polls
         * run every STALL_POLL_MS, so a restart lands about 6 to 8 seconds after the last new
         * frame.
         */
        private const val STALL_RECOVER_MS = 6_000L
        private const val STALL_POLL_MS = 2_000L
        /**
         * Delay before recoverPlayback after an error. Each new error re-arms it, so retries
         * repeat at this interval until READY or a new setMedia.
         */
        private const val RETRY_INTERVAL_MS = 2_500L

        /**
         * The channel index is clamped to the list bounds in onCreate.
         */
        fun liveIntent(context: Context, index: Int) =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_TYPE, TYPE_LIVE)
                .putExtra(EXTRA_INDEX, index)

        fun vodIntent(context: Context, url: String, title: String) =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TYPE, TYPE_VOD)

        /**
         * episodeIds and episodeNames are parallel lists. The ids are turned into stream URLs
         * through VodRepository, and the names only feed the title. startIndex is clamped in
         * setupVod.
         */
        fun seriesIntent(
            context: Context,
            episodeIds: ArrayList<String>,
            episodeNames: ArrayList<String>,
            startIndex: Int,
            seriesTitle: String,
        ) = Intent(context, PlayerActivity::class.java)
            .putExtra(EXTRA_TYPE, TYPE_VOD)
            .putStringArrayListExtra(EXTRA_EP_IDS, episodeIds)
            .putStringArrayListExtra(EXTRA_EP_NAMES, episodeNames)
            .putExtra(EXTRA_EP_INDEX, startIndex)
            .putExtra(EXTRA_TITLE, seriesTitle)
    }

    private lateinit var b: ActivityPlayerBinding
    /**
     * Every delayed runnable in this class is posted here, so onStop can cancel them all with one
     * removeCallbacksAndMessages(null).
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Null between onStop and onRestart. The methods that use it return early or skip the call
     * when it is null.
     */
    private var exo: ExoPlayer? = null
    private var isLive = false
    private var channels: List<Channel> = emptyList()
    private var currentIndex = 0
    /**
     * Digits typed so far for live channel entry; it is emptied on each commit.
     */
    private val numberBuffer = StringBuilder()
    private var menuAdapter: ChannelMenuAdapter? = null

    private var isSeries = false
    private var episodeIds: List<String> = emptyList()
    private var episodeNames: List<String> = emptyList()
    private var epIndex = 0
    private var vodTitle = ""

    private var controls = Controls.HIDDEN
    /**
     * True while a hold-to-seek is pending. seekTargetMs then holds the target position, and
     * updateProgressUi leaves the bar alone until doCommitSeek clears this flag.
     */
    private var seeking = false
    private var seekTargetMs = 0L
    /**
     * Set on a player error and cleared on READY or a new setMedia. It keeps the spinner visible
     * even when the player state is not BUFFERING.
     */
    private var recovering = false
    /**
     * Rendered-frame count at the last stall poll. -1 means there is no baseline yet, so the next
     * poll only records one.
     */
    private var lastRenderedFrames = -1
    /**
     * elapsedRealtime when frames first stopped advancing, or 0 when no stall is being timed.
     */
    private var stallSinceMs = 0L
    /**
     * Set when the stall watcher restarts playback, so the buffering during that restart shows no
     * spinner; it is cleared on READY.
     */
    private var silentRecover = false

    /**
     * Each delayed action is a single Runnable instance, so removeCallbacks can cancel or re-arm
     * it before posting again.
     */
    private val commitNumber = Runnable { commitNumberEntry() }
    private val hideBanner = Runnable { b.channelBanner.visibility = View.GONE }
    private val commitSeek = Runnable { doCommitSeek() }
    private val hideControlsR = Runnable { hideControls() }
    private val retryRecover = Runnable { recoverPlayback() }

    /**
     * Re-posts itself every STALL_POLL_MS from startPlayback until onStop clears the handler.
     */
    private val stallWatch = object : Runnable {
        override fun run() {
            checkVideoStall()
            ui.postDelayed(this, STALL_POLL_MS)
        }
    }

    /**
     * Runs only while the controls are shown: startTicker starts it and hideControls stops it.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            updateProgressUi()
            ui.postDelayed(this, 500L)
        }
    }

    /**
     * Posted only for series playback, and then runs every second until onStop.
     */
    private val upNextTick = object : Runnable {
        override fun run() {
            checkUpNext()
            ui.postDelayed(this, 1000L)
        }
    }

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)

        // The mode is decided once here. Any type other than live, including a missing extra,
        // takes the VOD path.
        isLive = intent.getStringExtra(EXTRA_TYPE) == TYPE_LIVE
        if (isLive) {
            channels = LiveChannels.all
            // With no channels the range is 0..0. startPlayback then falls through to the URL
            // extra, which liveIntent never sets, so showFatal runs.
            currentIndex = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, max(0, channels.size - 1))
            setupChannelMenu()
        } else {
            setupVod()
        }

        // The player must exist before startPlayback, because setMedia returns early without it.
        buildPlayer()
        startPlayback()
    }

    @OptIn(UnstableApi::class)
    private fun buildPlayer() {
        // Only live streams get the default request headers from LiveTvRepository.
        val http = OkHttpDataSource.Factory(Net.client)
        if (isLive) http.setDefaultRequestProperties(LiveTvRepository.streamHeaders())

        // Decoder fallback lets a renderer try another decoder when the first one fails to
        // initialise.
        val renderersFactory = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)

        // Minimum buffer 15 s and maximum 30 s; 2.5 s must be buffered to start playing and 5 s to
        // resume after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15_000, 30_000,
                2_500, 5_000,
            )
            .build()

        val player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setLoadControl(loadControl)
            .build()
        b.player.player = player
        b.player.keepScreenOn = true
        // With content not kept, the black shutter replaces the old frame when the media is reset,
        // for example between channels.
        b.player.setKeepContentOnPlayerReset(false)
        b.player.setShutterBackgroundColor(android.graphics.Color.BLACK)
        // The built-in controller is off and the view cannot take focus, so D-pad keys reach this
        // activity's handlers and custom overlay.
        b.player.useController = false
        b.player.hideController()
        b.player.isFocusable = false
        b.player.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Reaching READY ends any recovery and cancels a pending retry.
                if (state == Player.STATE_READY) {
                    recovering = false
                    silentRecover = false
                    ui.removeCallbacks(retryRecover)
                }
                // A silent stall restart buffers without the spinner. After an error, recovering
                // still shows it.
                val loading = state == Player.STATE_BUFFERING && !silentRecover
                b.buffering.visibility = if (loading || recovering) View.VISIBLE else View.GONE
                // Opens the scrubber on the first READY only. controlsPrimed is never reset, so
                // later seeks, episode changes and rebuilds leave the overlay alone.
                if (!isLive && state == Player.STATE_READY && !controlsPrimed) {
                    controlsPrimed = true
                    showControls(scrubber = true)
                }
                // Advances automatically at the end of an episode; the last episode just ends.
                if (state == Player.STATE_ENDED && isSeries && epIndex < episodeIds.lastIndex) {
                    nextEpisode()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!isLive) b.btnPlayPause.setImageResource(
                    if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                )
            }

            // Errors are never shown as messages. The spinner stays up and a retry is scheduled,
            // replacing any retry already pending.
            override fun onPlayerError(error: PlaybackException) {
                recovering = true
                b.buffering.visibility = View.VISIBLE
                ui.removeCallbacks(retryRecover)
                ui.postDelayed(retryRecover, RETRY_INTERVAL_MS)
            }
        })
        exo = player
    }

    /**
     * Used only by the listener in buildPlayer.
     */
    private var controlsPrimed = false

    /**
     * Loads the live channel, the series episode or the single URL, then starts the stall watcher
     * in every case, even when showFatal leaves nothing loaded.
     */
    private fun startPlayback() {
        if (isLive && channels.isNotEmpty()) {
            playIndex(currentIndex)
        } else if (isSeries && episodeIds.isNotEmpty()) {
            playEpisode(epIndex)
            // Removing before posting keeps only one copy of the tick queued if startPlayback runs
            // again.
            ui.removeCallbacks(upNextTick)
            ui.post(upNextTick)
        } else {
            val url = intent.getStringExtra(EXTRA_URL).orEmpty()
            // With an empty URL only the spinner is shown; nothing is loaded.
            if (url.isEmpty()) showFatal() else setMedia(url, isLive)
        }
        ui.removeCallbacks(stallWatch)
        ui.postDelayed(stallWatch, STALL_POLL_MS)
    }

    private fun playIndex(index: Int) {
        if (channels.isEmpty()) return
        // Wraps in both directions. With 5 channels, index 5 becomes 0, and -1 becomes ((-1 % 5) +
        // 5) % 5 = 4, so channel up and down cycle.
        currentIndex = ((index % channels.size) + channels.size) % channels.size
        val ch = channels[currentIndex]
        setMedia(ch.streamUrl, isLive = true)
        // The banner shows the 1-based number that digit entry uses, with dots in the name shown
        // as spaces.
        showBanner(currentIndex + 1, ch.name.replace('.', ' '))
        menuAdapter?.setCurrent(currentIndex)
    }

    @OptIn(UnstableApi::class)
    private fun setMedia(url: String, isLive: Boolean) {
        // Clears the recovery and stall state left by the previous item, and cancels a pending
        // error retry so it cannot fire against the new one.
        val player = exo ?: return
        recovering = false
        silentRecover = false
        lastRenderedFrames = -1
        stallSinceMs = 0L
        ui.removeCallbacks(retryRecover)
        val builder = MediaItem.Builder().setUri(url)
        // Live URLs are always treated as HLS, whatever their extension, and target 15 s behind
        // the live edge.
        if (isLive) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(15_000).build()
            )
        }
        // The old stream is dropped before the new item is set and prepared.
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(builder.build())
        player.playWhenReady = true
        player.prepare()
    }

    private fun recoverPlayback() {
        val player = exo ?: return
        // prepare() is ignored unless the player is idle, so a stalled player that still reports
        // playing is stopped first; stop() keeps the media item and position.
        player.stop()
        // Live recovery jumps to the stream's default live position instead of resuming the old
        // position.
        if (isLive) player.seekToDefaultPosition()
        player.prepare()
    }

    private fun checkVideoStall() {
        val p = exo ?: return
        // When the player is not playing the baseline is reset, so time spent paused or buffering
        // never counts as a stall.
        if (!p.isPlaying) {
            lastRenderedFrames = -1
            stallSinceMs = 0L
            return
        }
        // Without video decoder counters this reads 0 on every poll, so it never moves past the
        // baseline.
        val frames = p.videoDecoderCounters?.renderedOutputBufferCount ?: 0
        val last = lastRenderedFrames
        // Example: the baseline is 500 and this poll still reads 500, so the timer starts. If the
        // count is still 500 three polls (6 s) later, playback is restarted silently.
        if (last >= 0 && frames <= last) {
            val now = SystemClock.elapsedRealtime()
            if (stallSinceMs == 0L) {
                stallSinceMs = now
            } else if (now - stallSinceMs >= STALL_RECOVER_MS) {
                silentRecover = true
                recoverPlayback()
                // After a restart both the timer and the baseline are cleared, so another restart
                // needs a new baseline and a full stall period.
                stallSinceMs = 0L
                lastRenderedFrames = -1
            }
        } else {
            lastRenderedFrames = frames
            stallSinceMs = 0L
        }
    }

    private fun showFatal() {
        b.buffering.visibility = View.VISIBLE
    }

    // ---------------- Live channel menu ----------------

    private fun setupChannelMenu() {
        // Choosing an entry plays that channel and closes the menu.
        val adapter = ChannelMenuAdapter(channels, currentIndex) { pos ->
            playIndex(pos)
            hideMenu()
        }
        menuAdapter = adapter
        b.channelList.layoutManager = LinearLayoutManager(this)
        b.channelList.adapter = adapter
    }

    private fun toggleMenu() {
        if (b.channelMenu.visibility == View.VISIBLE) hideMenu() else openMenu()
    }

    private fun openMenu() {
        if (channels.isEmpty()) return
        b.channelMenu.visibility = View.VISIBLE
        // Scrolling first lets the current row be laid out. Focusing it is posted until after
        // layout, and falls back to the list itself if the row view is still missing.
        b.channelList.scrollToPosition(currentIndex)
        b.channelList.post {
            (b.channelList.layoutManager as? LinearLayoutManager)
                ?.findViewByPosition(currentIndex)?.requestFocus()
                ?: b.channelList.requestFocus()
        }
    }

    private fun hideMenu() { b.channelMenu.visibility = View.GONE }

    // ---------------- Live number entry & banner ----------------

    private fun onDigit(d: Int) {
        if (channels.isEmpty()) return
        // Digit count of the highest channel number. With 120 channels, the third digit commits at
        // once; shorter input waits NUMBER_TIMEOUT_MS.
        val maxDigits = channels.size.toString().length
        numberBuffer.append(d)
        b.numberInput.visibility = View.VISIBLE
        b.numberInput.text = numberBuffer.toString()
        // Each digit restarts the commit timeout.
        ui.removeCallbacks(commitNumber)
        if (numberBuffer.length >= maxDigits) commitNumberEntry()
        else ui.postDelayed(commitNumber, NUMBER_TIMEOUT_MS)
    }

    private fun commitNumberEntry() {
        ui.removeCallbacks(commitNumber)
        val n = numberBuffer.toString().toIntOrNull()
        numberBuffer.setLength(0)
        b.numberInput.visibility = View.GONE
        // Numbers are 1-based. 0 or anything above the channel count is dropped without notice,
        // and the current channel keeps playing.
        if (n != null && n in 1..channels.size) {
            hideMenu()
            playIndex(n - 1)
        }
    }

    private fun showBanner(number: Int, name: String) {
        b.channelBanner.text = "$number   •   $name"
        b.channelBanner.visibility = View.VISIBLE
        ui.removeCallbacks(hideBanner)
        ui.postDelayed(hideBanner, BANNER_MS)
    }

    // ---------------- VOD / series ----------------

    private fun setupVod() {
        vodTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        episodeIds = intent.getStringArrayListExtra(EXTRA_EP_IDS).orEmpty()
        episodeNames = intent.getStringArrayListExtra(EXTRA_EP_NAMES).orEmpty()
        // Series mode depends only on a non-empty episode id list; a plain VOD intent leaves the
        // list empty.
        isSeries = episodeIds.isNotEmpty()
        epIndex = intent.getIntExtra(EXTRA_EP_INDEX, 0)
            .coerceIn(0, max(0, episodeIds.size - 1))

        b.btnPrev.visibility = if (isSeries) View.VISIBLE else View.GONE
        b.btnNext.visibility = if (isSeries) View.VISIBLE else View.GONE
        b.btnPlayPause.setOnClickListener { playPauseToggle() }
        b.btnPrev.setOnClickListener { prevEpisode() }
        b.btnNext.setOnClickListener { nextEpisode() }
        b.btnNextEpisode.setOnClickListener { nextEpisode() }

        b.vodTitle.text = currentVodTitle()
        if (isSeries) {
            updateEpisodeButtons()
            // The result carries the current episode index back to the caller; playEpisode updates
            // it on each change.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_EP_INDEX, epIndex))
        }
    }

    /**
     * Appends the episode name only if one exists at the current index. A shorter names list falls
     * back to the series title alone.
     */
    private fun currentVodTitle(): String =
        if (isSeries && epIndex in episodeNames.indices)
            "$vodTitle  •  ${episodeNames[epIndex]}"
        else vodTitle

    private fun playEpisode(i: Int) {
        // Indices outside the episode list are ignored.
        if (i !in episodeIds.indices) return
        epIndex = i
        setMedia(VodRepository.streamUrl(episodeIds[i]), isLive = false)
        b.vodTitle.text = currentVodTitle()
        updateEpisodeButtons()
        hideUpNext()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_EP_INDEX, epIndex))
        // Opens the overlay on the button row, with play/pause focused.
        showControls(scrubber = false)
    }

    private fun nextEpisode() { if (epIndex < episodeIds.lastIndex) playEpisode(epIndex + 1) }
    private fun prevEpisode() { if (epIndex > 0) playEpisode(epIndex - 1) }

    private fun updateEpisodeButtons() {
        val hasPrev = epIndex > 0
        val hasNext = epIndex < episodeIds.lastIndex
        b.btnPrev.isEnabled = hasPrev
        b.btnPrev.alpha = if (hasPrev) 1f else 0.35f
        b.btnNext.isEnabled = hasNext
        b.btnNext.alpha = if (hasNext) 1f else 0.35f
    }

    private fun checkUpNext() {
        val p = exo ?: return
        if (!isSeries) return
        val hasNext = epIndex < episodeIds.lastIndex
        val dur = p.duration
        val remaining = dur - p.currentPosition
        // Example: a 2,700,000 ms episode at 2,610,000 ms has 90,000 ms left, inside the 120,000
        // ms window, so the button shows. An unknown duration (dur <= 0) or 0 ms left hides it.
        val show = hasNext && dur > 0 && remaining in 1..UP_NEXT_WINDOW_MS
        if (show) showUpNext() else hideUpNext()
    }

    private fun showUpNext() {
        // Returns early if the button is already visible, so focus is requested only once each
        // time it appears.
        if (b.btnNextEpisode.visibility == View.VISIBLE) return
        b.btnNextEpisode.visibility = View.VISIBLE
        // Focus moves to the button only while the overlay is hidden, so it never takes focus from
        // the scrubber or buttons.
        if (controls == Controls.HIDDEN) b.btnNextEpisode.requestFocus()
    }

    private fun hideUpNext() {
        if (b.btnNextEpisode.visibility != View.VISIBLE) return
        b.btnNextEpisode.visibility = View.GONE
    }

    private fun showControls(scrubber: Boolean) {
        b.vodControls.visibility = View.VISIBLE
        // Asking for the scrubber when it is already active leaves focus unchanged. Asking for
        // buttons always refocuses play/pause.
        when {
            scrubber && controls != Controls.SCRUBBER -> {
                controls = Controls.SCRUBBER
                b.scrubber.requestFocus()
            }
            !scrubber -> {
                controls = Controls.BUTTONS
                b.btnPlayPause.requestFocus()
            }
        }
        updateProgressUi()
        // Every call restarts the progress ticker and the auto-hide timer.
        startTicker()
        scheduleHide()
    }

    private fun focusScrubber() {
        controls = Controls.SCRUBBER
        b.vodControls.visibility = View.VISIBLE
        b.scrubber.requestFocus()
        scheduleHide()
    }

    private fun hideControls() {
        controls = Controls.HIDDEN
        b.vodControls.visibility = View.GONE
        stopTicker()
        ui.removeCallbacks(hideControlsR)
        // If the up-next button is showing, focus goes back to it once the overlay is gone.
        if (b.btnNextEpisode.visibility == View.VISIBLE) b.btnNextEpisode.requestFocus()
    }

    private fun scheduleHide() {
        ui.removeCallbacks(hideControlsR)
        ui.postDelayed(hideControlsR, CONTROLS_TIMEOUT_MS)
    }

    private fun startTicker() { ui.removeCallbacks(progressTick); ui.post(progressTick) }
    private fun stopTicker() { ui.removeCallbacks(progressTick) }

    /** Hold-to-seek; step grows with how long the key is held (repeatCount). */
    private fun onSeekKey(forward: Boolean, repeatCount: Int) {
        val p = exo ?: return
        val dur = p.duration
        if (dur <= 0) return
        // The first press of a hold starts from the real position. Later presses only move the
        // pending target.
        if (!seeking) {
            seekTargetMs = p.currentPosition
            seeking = true
        }
        // repeatCount 0–1 steps 10 s, 2–5 steps 20 s, 6–11 steps 30 s, then 60 s.
        val stepMs = when {
            repeatCount < 2 -> 10_000L
            repeatCount < 6 -> 20_000L
            repeatCount < 12 -> 30_000L
            else -> 60_000L
        }
        // Example: at 300,000 ms, right presses with repeat counts 0, 1 and 2 give 310,000,
        // 320,000 and 340,000 ms. The target is clamped to 0..duration.
        seekTargetMs = (seekTargetMs + if (forward) stepMs else -stepMs).coerceIn(0L, dur)
        showControls(scrubber = true)
        renderSeek(dur)
        ui.removeCallbacks(commitSeek)
        // The real seek happens only after keys stop for SEEK_COMMIT_MS, so a held key produces a
        // single seek.
        ui.postDelayed(commitSeek, SEEK_COMMIT_MS)
    }

    private fun renderSeek(dur: Long) {
        // Thousandths of the duration: a target of 90,000 ms in 3,600,000 gives 25.
        b.progress.progress = (seekTargetMs * 1000 / dur).toInt()
        b.timeCurrent.text = formatTime(seekTargetMs)
        b.timeTotal.text = formatTime(dur)
    }

    private fun doCommitSeek() {
        val p = exo ?: return
        // Only a pending target is applied. A commit with nothing armed just resets the hide
        // timer.
        if (seeking) p.seekTo(seekTargetMs)
        seeking = false
        scheduleHide()
    }

    private fun updateProgressUi() {
        // While a seek is pending the bar shows the target, so periodic updates are skipped.
        if (seeking) return
        val p = exo ?: return
        val dur = p.duration
        if (dur <= 0) { b.progress.progress = 0; return }
        val pos = p.currentPosition.coerceIn(0L, dur)
        b.progress.progress = (pos * 1000 / dur).toInt()
        b.timeCurrent.text = formatTime(pos)
        b.timeTotal.text = formatTime(dur)
    }

    private fun playPauseToggle() {
        val p = exo ?: return
        // Flips the requested state. onIsPlayingChanged updates the icon once playback actually
        // starts or stops.
        p.playWhenReady = !p.playWhenReady
        scheduleHide()
    }

    private fun formatTime(ms: Long): String {
        // Example: 3,725,000 ms gives 1:02:05 and 125,000 ms gives 02:05. Negative input shows
        // 00:00.
        val total = (ms / 1000).coerceAtLeast(0)
        val h = TimeUnit.SECONDS.toHours(total)
        val m = TimeUnit.SECONDS.toMinutes(total) % 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s)
        else "%02d:%02d".format(m, s)
    }

    // ---------------- Input ----------------

    private fun onVodKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // When the up-next button has focus, it takes the confirm key before the controls state
        // machine sees it.
        if (b.btnNextEpisode.visibility == View.VISIBLE) {
            if (b.btnNextEpisode.hasFocus() &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                nextEpisode()
                return true
            }
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // In BUTTONS mode, left and right are left to focus navigation and only push back
                // the auto-hide.
                if (controls == Controls.BUTTONS) {
                    scheduleHide()
                    return false
                }
                onSeekKey(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT, event.repeatCount)
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                when (controls) {
                    Controls.HIDDEN -> showControls(scrubber = true)
                    Controls.SCRUBBER -> hideControls()
                    Controls.BUTTONS -> focusScrubber()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                when (controls) {
                    Controls.HIDDEN -> showControls(scrubber = true)
                    Controls.SCRUBBER -> showControls(scrubber = false)
                    Controls.BUTTONS -> hideControls()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                when (controls) {
                    Controls.HIDDEN -> showControls(scrubber = true)
                    Controls.SCRUBBER -> playPauseToggle()
                    // Returning false lets the focused button receive the click.
                    Controls.BUTTONS -> return false
                }
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                playPauseToggle()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                onSeekKey(true, event.repeatCount)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                onSeekKey(false, event.repeatCount)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                if (isSeries) nextEpisode()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                if (isSeries) prevEpisode()
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // The first Back closes the overlay; a Back with the overlay hidden goes to the
                // system.
                return if (controls != Controls.HIDDEN) {
                    hideControls()
                    true
                } else false
            }
        }
        return false
    }

    // VOD keys are handled here, before focused views get them; live keys go through onKeyDown.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key-down events reach onVodKeyDown before any focused view. An exception thrown there
        // counts as not handled, and the event goes through normal dispatch.
        if (!isLive && event.action == KeyEvent.ACTION_DOWN) {
            val handled = runCatching { onVodKeyDown(event.keyCode, event) }.getOrDefault(false)
            if (handled) return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // VOD keys have already passed through dispatchKeyEvent.
        if (!isLive) return super.onKeyDown(keyCode, event)

        // Digits work whether or not the menu is open.
        digitOf(keyCode)?.let { onDigit(it); return true }

        val menuOpen = b.channelMenu.visibility == View.VISIBLE
        when (keyCode) {
            // Up plays the next index and down the previous. While the menu is open, the D-pad is
            // left to the list.
            KeyEvent.KEYCODE_DPAD_UP -> if (!menuOpen) { playIndex(currentIndex + 1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (!menuOpen) { playIndex(currentIndex - 1); return true }
            KeyEvent.KEYCODE_CHANNEL_UP -> { playIndex(currentIndex + 1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { playIndex(currentIndex - 1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (!menuOpen) {
                openMenu(); return true
            }
            KeyEvent.KEYCODE_BACK -> if (menuOpen) { hideMenu(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Top-row and numeric-keypad digit keys both map to 0–9.
     */
    private fun digitOf(keyCode: Int): Int? = when (keyCode) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
            keyCode - KeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }

    override fun onPause() {
        super.onPause()
        exo?.pause()
    }

    override fun onStop() {
        super.onStop()
        // Cancelling every callback stops all ticks and pending timers. The player is then
        // released and set to null, so onRestart knows to rebuild it.
        ui.removeCallbacksAndMessages(null)
        exo?.release()
        exo = null
    }

    override fun onRestart() {
        super.onRestart()
        // A rebuilt player reloads through startPlayback, so the current channel or episode plays
        // again without the earlier playback position.
        if (exo == null) {
            buildPlayer()
            startPlayback()
        }
    }
}
