/*
 * Keeps the search screen's query field, empty-state text and result grid, each found once in the
 * constructor, where a missing id throws.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R

/** View binding for res/layout/activity_search.xml, in the form the Android build generates. */
class ActivitySearchBinding private constructor(val root: View) {
    val query: EditText = root.findViewById(R.id.query)
    val empty: TextView = root.findViewById(R.id.empty)
    val grid: RecyclerView = root.findViewById(R.id.grid)

    companion object {
        // root is returned detached; the caller adds it to the window.
        fun inflate(inflater: LayoutInflater) = ActivitySearchBinding(inflater.inflate(R.layout.activity_search, null, false))
    }
}
