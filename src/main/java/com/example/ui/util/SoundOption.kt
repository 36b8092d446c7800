/*
 * Holds one selectable sound: its key, display label and raw resource.
 */
package com.example.ui.util

data class SoundOption(
    val key: String,
    val label: String,
    val rawRes: Int,
    val rawName: String
)
