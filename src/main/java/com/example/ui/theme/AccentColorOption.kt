/*
 * One selectable accent: stable key, display name, hex text and Color.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

data class AccentColorOption(
    val key: String,
    val name: String,
    val hex: String,
    val color: Color,
)
