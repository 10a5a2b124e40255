/*
 * Binds the splash screen's brand and status texts, found once when the binding is constructed.
 */
package com.valtevik.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.valtevik.tv.R

/** View binding for res/layout/activity_splash.xml, in the form the Android build generates. */
class ActivitySplashBinding private constructor(val root: View) {
    val brand: TextView = root.findViewById(R.id.brand)
    val status: TextView = root.findViewById(R.id.status)

    companion object {
        // Inflated with no parent, so root must still be set as content by the caller.
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}
