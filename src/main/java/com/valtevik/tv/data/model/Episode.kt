/*
 * Immutable value for one episode with its numeric index, summary text and poster address.
 */
package com.valtevik.tv.data.model

data class Episode(
    val id: String,
    val name: String,
    val index: Int,
    val overview: String,
    val posterUrl: String
)
