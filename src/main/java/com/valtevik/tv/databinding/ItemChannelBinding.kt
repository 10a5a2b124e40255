/*
 * Wraps one channel row, a logo and a name, for list adapters; its lookups run once per inflated
 * row.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valtevik.tv.R

/** View binding for res/layout/item_channel.xml, in the form the Android build generates. */
class ItemChannelBinding private constructor(val root: View) {
    val logo: ImageView = root.findViewById(R.id.logo)
    val name: TextView = root.findViewById(R.id.name)

    companion object {
        // With attachToParent true, inflate returns parent itself, so root would be the parent and
        // the ids are searched there.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemChannelBinding(inflater.inflate(R.layout.item_channel, parent, attachToParent))
    }
}
