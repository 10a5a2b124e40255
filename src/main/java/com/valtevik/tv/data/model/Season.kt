/*
 * Immutable value for one season with an id, a name and a numeric index.
 */
package com.valtevik.tv.data.model

data class Season(
    val id: String,
    val name: String,
    val index: Int
)
