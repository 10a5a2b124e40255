/*
 * Immutable value naming one library and its collection type string.
 */
package com.valtevik.tv.data.model

data class Library(
    val id: String,
    val name: String,
    val collectionType: String
)
