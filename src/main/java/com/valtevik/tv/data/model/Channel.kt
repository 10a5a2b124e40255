/*
 * Holds one channel's display fields, stream address and tvgId as immutable values.
 */
package com.valtevik.tv.data.model

data class Channel(
    val id: String,
    val name: String,
    val logoUrl: String,
    val category: String,
    val streamUrl: String,
    val tvgId: String
)
