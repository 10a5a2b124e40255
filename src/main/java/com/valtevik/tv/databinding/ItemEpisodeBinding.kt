/*
 * Binds one episode row: thumbnail, title and overview, each found once when the binding is
 * created; a missing id throws then.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valtevik.tv.R

/** View binding for res/layout/item_episode.xml, in the form the Android build generates. */
class ItemEpisodeBinding private constructor(val root: View) {
    val thumb: ImageView = root.findViewById(R.id.thumb)
    val title: TextView = root.findViewById(R.id.title)
    val overview: TextView = root.findViewById(R.id.overview)

    companion object {
        // inflate returns parent instead of the row when attachToParent is true, so root follows
        // that choice.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemEpisodeBinding(inflater.inflate(R.layout.item_episode, parent, attachToParent))
    }
}
