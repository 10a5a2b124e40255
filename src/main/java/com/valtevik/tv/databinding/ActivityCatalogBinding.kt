/*
 * Looks up the catalog screen's views once, in the constructor, and keeps them as typed fields; an
 * id missing from the layout or a view of another type makes construction throw instead of leaving
 * a bad field.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R

/** View binding for res/layout/activity_catalog.xml, in the form the Android build generates. */
class ActivityCatalogBinding private constructor(val root: View) {
    val title: TextView = root.findViewById(R.id.title)
    val btnSearch: Button = root.findViewById(R.id.btnSearch)
    val libraries: RecyclerView = root.findViewById(R.id.libraries)
    val years: RecyclerView = root.findViewById(R.id.years)
    val empty: TextView = root.findViewById(R.id.empty)
    val grid: RecyclerView = root.findViewById(R.id.grid)

    companion object {
        // No parent is given, so the caller must attach root itself, as with setContentView.
        fun inflate(inflater: LayoutInflater) = ActivityCatalogBinding(inflater.inflate(R.layout.activity_catalog, null, false))
    }
}
