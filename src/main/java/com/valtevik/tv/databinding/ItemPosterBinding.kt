/*
 * Binds a poster tile's image and name, resolved once at construction so a holder can reuse them
 * across rebinds.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valtevik.tv.R

/** View binding for res/layout/item_poster.xml, in the form the Android build generates. */
class ItemPosterBinding private constructor(val root: View) {
    val poster: ImageView = root.findViewById(R.id.poster)
    val name: TextView = root.findViewById(R.id.name)

    companion object {
        // attachToParent true would make root the parent itself, since that is what inflate then
        // returns.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemPosterBinding(inflater.inflate(R.layout.item_poster, parent, attachToParent))
    }
}
