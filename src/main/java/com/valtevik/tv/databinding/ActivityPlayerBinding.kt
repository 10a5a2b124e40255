/*
 * Gives typed access to the player screen's views, resolved once in the constructor. One layout
 * carries both the channel widgets (banner, number entry, channel menu list) and the vod controls
 * row with title, times, scrubber, progress bar and prev, play/pause and next buttons, so the
 * owning activity decides which are visible.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R

/** View binding for res/layout/activity_player.xml, in the form the Android build generates. */
class ActivityPlayerBinding private constructor(val root: View) {
    val player: PlayerView = root.findViewById(R.id.player)
    val buffering: ProgressBar = root.findViewById(R.id.buffering)
    val channelBanner: TextView = root.findViewById(R.id.channelBanner)
    val numberInput: TextView = root.findViewById(R.id.numberInput)
    val channelMenu: FrameLayout = root.findViewById(R.id.channelMenu)
    val channelList: RecyclerView = root.findViewById(R.id.channelList)
    val btnNextEpisode: Button = root.findViewById(R.id.btnNextEpisode)
    val vodControls: LinearLayout = root.findViewById(R.id.vodControls)
    val vodTitle: TextView = root.findViewById(R.id.vodTitle)
    val timeCurrent: TextView = root.findViewById(R.id.timeCurrent)
    val scrubber: FrameLayout = root.findViewById(R.id.scrubber)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val timeTotal: TextView = root.findViewById(R.id.timeTotal)
    val btnPrev: Button = root.findViewById(R.id.btnPrev)
    val btnPlayPause: ImageButton = root.findViewById(R.id.btnPlayPause)
    val btnNext: Button = root.findViewById(R.id.btnNext)

    companion object {
        // Passing no parent leaves root unattached; a wrong id or view class in the layout throws
        // here, during construction.
        fun inflate(inflater: LayoutInflater) = ActivityPlayerBinding(inflater.inflate(R.layout.activity_player, null, false))
    }
}
