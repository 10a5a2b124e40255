/*
 * Two view helpers: brandText builds a span-coloured brand label from two string resources, and
 * setupAutoGrid sizes a GridLayoutManager from the screen width.
 */
package com.valtevik.tv.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.R

/** The brand: its red part in the brand colour, then the rest in the normal text colour. */
fun brandText(context: Context): CharSequence {
    val red = context.getString(R.string.brand_red)
    return SpannableStringBuilder(red + context.getString(R.string.brand_force)).apply {
        // The span covers only the first red.length characters.
        setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.brand_red)),
            0, red.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}

/** A grid with as many columns of [targetItemWidthDp] as fit the screen, at most [maxTvColumns] on a TV. */
fun RecyclerView.setupAutoGrid(targetItemWidthDp: Int, maxTvColumns: Int) {
    val metrics = resources.displayMetrics
    // Width in dp divided by the target, floored: 1920 px at density 2 is 960 dp, and 960 over 160
    // gives 6; maxOf keeps at least one column.
    var span = maxOf(1, (metrics.widthPixels / metrics.density / targetItemWidthDp).toInt())
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    // Only TV mode applies the cap; on other devices the width alone decides.
    if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) span = minOf(span, maxTvColumns)
    layoutManager = GridLayoutManager(context, span)
}
