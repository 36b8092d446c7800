package com.example.data.model

/**
 * Equality and hashing compare id, title and url together.
 */
data class StickerItem(
    val id: String,
    val title: String,
    val url: String
)
