/*
 * Binds a single chip TextView, looked up once in the constructor.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valtevik.tv.R

/** View binding for res/layout/item_chip.xml, in the form the Android build generates. */
class ItemChipBinding private constructor(val root: View) {
    val chip: TextView = root.findViewById(R.id.chip)

    companion object {
        // Passing attachToParent true makes inflate return parent, so root and the chip lookup
        // would refer to the parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemChipBinding(inflater.inflate(R.layout.item_chip, parent, attachToParent))
    }
}
