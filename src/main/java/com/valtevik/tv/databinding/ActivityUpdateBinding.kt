/*
 * Binds the update screen: version text, download and close buttons, a progress bar and a status
 * line, all looked up in the constructor, where an absent id or wrong view type throws.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.valtevik.tv.R

/** View binding for res/layout/activity_update.xml, in the form the Android build generates. */
class ActivityUpdateBinding private constructor(val root: View) {
    val brand: TextView = root.findViewById(R.id.brand)
    val version: TextView = root.findViewById(R.id.version)
    val btnDownload: Button = root.findViewById(R.id.btnDownload)
    val btnClose: Button = root.findViewById(R.id.btnClose)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val status: TextView = root.findViewById(R.id.status)

    companion object {
        // The inflated root has no parent until the activity attaches it.
        fun inflate(inflater: LayoutInflater) = ActivityUpdateBinding(inflater.inflate(R.layout.activity_update, null, false))
    }
}
