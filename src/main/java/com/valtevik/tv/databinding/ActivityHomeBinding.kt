/*
 * Holds typed references to the home screen's views, all found in the constructor, so a wrong id
 * or view type fails as soon as the binding is built. Each of the three cards has its own count
 * and updated text, and the intro overlay wraps a PlayerView.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.valtevik.tv.R

/** View binding for res/layout/activity_home.xml, in the form the Android build generates. */
class ActivityHomeBinding private constructor(val root: View) {
    val brand: TextView = root.findViewById(R.id.brand)
    val clock: TextView = root.findViewById(R.id.clock)
    val dateText: TextView = root.findViewById(R.id.dateText)
    val btnProfile: Button = root.findViewById(R.id.btnProfile)
    val cardLive: LinearLayout = root.findViewById(R.id.cardLive)
    val cardMovies: LinearLayout = root.findViewById(R.id.cardMovies)
    val cardSeries: LinearLayout = root.findViewById(R.id.cardSeries)
    val liveCount: TextView = root.findViewById(R.id.liveCount)
    val liveUpdated: TextView = root.findViewById(R.id.liveUpdated)
    val moviesCount: TextView = root.findViewById(R.id.moviesCount)
    val moviesUpdated: TextView = root.findViewById(R.id.moviesUpdated)
    val seriesCount: TextView = root.findViewById(R.id.seriesCount)
    val seriesUpdated: TextView = root.findViewById(R.id.seriesUpdated)
    val introOverlay: FrameLayout = root.findViewById(R.id.introOverlay)
    val introPlayer: PlayerView = root.findViewById(R.id.introPlayer)

    companion object {
        // Inflated without a parent; root stays detached until the activity sets it as content.
        fun inflate(inflater: LayoutInflater) = ActivityHomeBinding(inflater.inflate(R.layout.activity_home, null, false))
    }
}
