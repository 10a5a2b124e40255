/*
 * Immutable short summary of one media item.
 */
package com.valtevik.tv.data.model

data class MediaItem(
    val id: String,
    val name: String,
    val type: String,
    val year: Int?,
    val posterUrl: String
) {
    /**
     * Matches "Series" in any letter case.
     */
    val isSeries: Boolean get() = type.equals("Series", ignoreCase = true)
}
