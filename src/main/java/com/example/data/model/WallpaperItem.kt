/*
 * Immutable wallpaper record; data class equality compares id, title and url.
 */
package com.example.data.model

data class WallpaperItem(
    val id: String,
    val title: String,
    val url: String
)
