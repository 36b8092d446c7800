/*
 * Builds the app's Material 3 theme from an accent color and a theme-mode string, choosing between
 * a light and a dark color scheme. MyApplicationTheme decides whether dark mode applies and picks
 * the matching scheme. It then tints the system bars after composition and publishes the accent
 * color, the dark flag and a no-ripple indication through composition locals. Finally it wraps the
 * content in MaterialTheme. noRippleClickable is a standalone modifier for clicks that show no
 * visual feedback.
 */
package com.example.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// 💡 RONOVA: MANUAL DARK MODE SUPPORT
val LocalIsDarkMode = compositionLocalOf { false }

/**
 * The accent fills both primary and secondary, so secondary components match it, while their
 * on-colors stay fixed white whatever the accent is. outlineVariant is the outline color at half
 * alpha.
 */
fun getLightColorScheme(accent: androidx.compose.ui.graphics.Color) = lightColorScheme(
    primary = accent,
    onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = RonovaLightVariant,
    onPrimaryContainer = RonovaLightTextPrimary,
    secondary = accent,
    onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = RonovaLightVariant,
    onSecondaryContainer = RonovaLightTextPrimary,
    background = RonovaLightBackground,
    onBackground = RonovaLightTextPrimary,
    surface = RonovaLightSurface,
    onSurface = RonovaLightTextPrimary,
    surfaceVariant = RonovaLightVariant,
    onSurfaceVariant = RonovaLightTextSecondary,
    error = RonovaDanger,
    onError = androidx.compose.ui.graphics.Color.White,
    outline = RonovaLightOutline,
    outlineVariant = RonovaLightOutline.copy(alpha = 0.5f),
    surfaceContainerLowest = RonovaLightBackground
)

/**
 * Mirrors the light builder slot for slot, swapping in the dark palette constants.
 */
fun getDarkColorScheme(accent: androidx.compose.ui.graphics.Color) = darkColorScheme(
    primary = accent,
    onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = RonovaDarkVariant,
    onPrimaryContainer = RonovaDarkTextPrimary,
    secondary = accent,
    onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = RonovaDarkVariant,
    onSecondaryContainer = RonovaDarkTextPrimary,
    background = RonovaDarkBackground,
    onBackground = RonovaDarkTextPrimary,
    surface = RonovaDarkSurface,
    onSurface = RonovaDarkTextPrimary,
    surfaceVariant = RonovaDarkVariant,
    onSurfaceVariant = RonovaDarkTextSecondary,
    error = RonovaDanger,
    onError = androidx.compose.ui.graphics.Color.White,
    outline = RonovaDarkOutline,
    outlineVariant = RonovaDarkOutline.copy(alpha = 0.5f),
    surfaceContainerLowest = RonovaDarkBackground
)

@Composable
fun MyApplicationTheme(
    accentColor: androidx.compose.ui.graphics.Color = RonovaDefaultAccent,
    themeMode: String = "system",
    content: @Composable () -> Unit
) {
    val systemDark = isSystemInDarkTheme()
    // Matching is case-insensitive, so "DARK" gives true. Any other value, including an empty or
    // misspelled string, follows the system setting.
    val darkTheme = when (themeMode.lowercase()) {
        "dark" -> true
        "light" -> false
        else -> systemDark
    }
    
    val colorScheme = if (darkTheme) getDarkColorScheme(accentColor) else getLightColorScheme(accentColor)

    val view = LocalView.current
    // Skips window styling in layout previews, where no real activity window exists.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors follow theme
        // changes.
        SideEffect {
            // The as? cast yields null when the context is not an Activity, and the bar styling is
            // then skipped entirely.
            val window = (view.context as? android.app.Activity)?.window
            if (window != null) {
                window.statusBarColor = colorScheme.background.toArgb()
                window.navigationBarColor = colorScheme.surface.toArgb()
                val insetsController = WindowCompat.getInsetsController(window, view)
                // Light-appearance bars get dark icons, so this is enabled only for the light
                // theme.
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // The providers wrap MaterialTheme, so content reads an accent and dark flag that match the
    // chosen scheme.
    CompositionLocalProvider(
        LocalIndication provides NoRippleIndication,
        LocalAccentColor provides accentColor,
        LocalIsDarkMode provides darkTheme
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}

/**
 * This default is what readers get outside MyApplicationTheme.
 */
val LocalAccentColor = compositionLocalOf { RonovaDefaultAccent }

/**
 * composed gives each modified element its own remembered interaction source.
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    // Clickable without any visual indication
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick
    )
}
