package com.example.data.model

/**
 * Equality and hashing compare id, label and url together.
 */
data class StickerItem(
    val id: String,
    val label: String,
    val url: String
)
