package com.valtevik.tv.data.model

/** A live TV category; the API names categories by their name, so id and name are equal. */
data class Category(
    val id: String,
    val name: String
)
