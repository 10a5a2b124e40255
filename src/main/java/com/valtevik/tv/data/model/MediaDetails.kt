/*
 * Immutable full description of one media item, where year and runtime may be null.
 */
package com.valtevik.tv.data.model

data class MediaDetails(
    val id: String,
    val name: String,
    val type: String,
    val year: Int?,
    val overview: String,
    val genres: List<String>,
    val backdropUrl: String,
    val posterUrl: String,
    val runtimeMinutes: Int?
) {
    /**
     * Matching ignores case, so "series" also counts.
     */
    val isSeries: Boolean get() = type.equals("Series", ignoreCase = true)
}
