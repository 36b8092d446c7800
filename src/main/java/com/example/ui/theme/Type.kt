/*
 * Builds the app's Material3 Typography by copying every style it passes from the library defaults
 * and swapping only the font family for Alata, so sizes, weights, line heights and letter spacing
 * stay those of Material3.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

// The app's font (res/font/alata.ttf) under both names the screens use, and the Material3
// typography built on it.
val AlataFontFamily = FontFamily(Font(R.font.alata))
// A field, as a getter would clash with AlataFontFamily's on the JVM.
@JvmField
val alataFontFamily = AlataFontFamily

/**
 * Serves as the base for each style below; copy changes only fontFamily and keeps every other
 * attribute of the default style.
 */
private val DefaultTypography = Typography()

/**
 * Lists fifteen styles: display, headline, title, body and label, each at large, medium and small.
 */
val Typography = Typography(
    displayLarge = DefaultTypography.displayLarge.copy(fontFamily = AlataFontFamily),
    displayMedium = DefaultTypography.displayMedium.copy(fontFamily = AlataFontFamily),
    displaySmall = DefaultTypography.displaySmall.copy(fontFamily = AlataFontFamily),
    headlineLarge = DefaultTypography.headlineLarge.copy(fontFamily = AlataFontFamily),
    headlineMedium = DefaultTypography.headlineMedium.copy(fontFamily = AlataFontFamily),
    headlineSmall = DefaultTypography.headlineSmall.copy(fontFamily = AlataFontFamily),
    titleLarge = DefaultTypography.titleLarge.copy(fontFamily = AlataFontFamily),
    titleMedium = DefaultTypography.titleMedium.copy(fontFamily = AlataFontFamily),
    titleSmall = DefaultTypography.titleSmall.copy(fontFamily = AlataFontFamily),
    bodyLarge = DefaultTypography.bodyLarge.copy(fontFamily = AlataFontFamily),
    bodyMedium = DefaultTypography.bodyMedium.copy(fontFamily = AlataFontFamily),
    bodySmall = DefaultTypography.bodySmall.copy(fontFamily = AlataFontFamily),
    labelLarge = DefaultTypography.labelLarge.copy(fontFamily = AlataFontFamily),
    labelMedium = DefaultTypography.labelMedium.copy(fontFamily = AlataFontFamily),
    labelSmall = DefaultTypography.labelSmall.copy(fontFamily = AlataFontFamily),
)
