/*
 * Defines the fixed light and dark palette colours, plus light-only aliases under older names.
 * Composable getters pick light or dark values from LocalIsDarkMode. It also lists the selectable
 * accent colours and turns a stored hex string back into a Color, using the default accent when
 * the text cannot be used.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val RonovaLightBackground = Color(0xFFF8F6F1)
val RonovaLightSurface = Color(0xFFFFFFFF)
val RonovaLightVariant = Color(0xFFEFEBE3)
val RonovaLightOutline = Color(0xFFE4DFD4)
val RonovaLightTextPrimary = Color(0xFF1C1B18)
val RonovaLightTextSecondary = Color(0xFF6B675D)
val RonovaDanger = Color(0xFFC62828)
val RonovaOnline = Color(0xFF1B8A4B)

val RonovaDarkBackground = Color(0xFF14130F)
val RonovaDarkSurface = Color(0xFF1E1D18)
val RonovaDarkVariant = Color(0xFF2A2822)
val RonovaDarkOutline = Color(0xFF3A3830)
val RonovaDarkTextPrimary = Color(0xFFF2EEE6)
val RonovaDarkTextSecondary = Color(0xFFA7A296)

// Light-mode compatibility aliases
val RonovaBackground = RonovaLightBackground
val RonovaSurface = RonovaLightSurface
val RonovaSurfaceSecondary = RonovaLightVariant
val RonovaBorder = RonovaLightOutline
val RonovaTextPrimary = RonovaLightTextPrimary
val RonovaTextSecondary = RonovaLightTextSecondary
val RonovaSuccess = RonovaOnline
val RonovaError = RonovaDanger

// Theme-aware names: follow the dark flag that MyApplicationTheme provides (LocalIsDarkMode).
val ronovaTextPrimary: Color @Composable get() = if (LocalIsDarkMode.current) RonovaDarkTextPrimary else RonovaLightTextPrimary
val ronovaTextSecondary: Color @Composable get() = if (LocalIsDarkMode.current) RonovaDarkTextSecondary else RonovaLightTextSecondary
val ronovaBackground: Color @Composable get() = if (LocalIsDarkMode.current) RonovaDarkBackground else RonovaLightBackground
val ronovaSurface: Color @Composable get() = if (LocalIsDarkMode.current) RonovaDarkSurface else RonovaLightSurface
val ronovaBorder: Color @Composable get() = if (LocalIsDarkMode.current) RonovaDarkOutline else RonovaLightOutline
/**
 * Returns the same colour in both modes.
 */
val ronovaOnline: Color @Composable get() = RonovaOnline

val RonovaCardBackground = RonovaLightSurface
val RonovaSecondaryBackground = RonovaLightBackground
val RonovaSurfaceVariant = RonovaLightVariant

val RonovaDefaultAccent = Color(0xFF2B2A27)
val RonovaPrimary = RonovaDefaultAccent
val RonovaPrimaryDark = Color(0xFF1C1B18)
/**
 * The Orange names resolve to the default accent rather than an orange value; only
 * RonovaOrangeLight holds the same digits as the amber option.
 */
val RonovaOrange = RonovaPrimary
val RonovaOrangeDark = RonovaPrimaryDark
val RonovaOrangeLight = Color(0xFFB85C00)
val RonovaOrangeContainer = RonovaLightVariant
val RonovaOnOrangeContainer = RonovaLightTextPrimary
val BubbleSent = RonovaPrimary
val BubbleReceived = RonovaLightVariant

/**
 * In every entry the hex string carries the same digits as its Color, so parseHexColor(option.hex)
 * gives option.color; the first entry equals RonovaDefaultAccent.
 */
val RonovaAccentColors = listOf(
    AccentColorOption("charcoal", "Charcoal", "#2B2A27", Color(0xFF2B2A27)),
    AccentColorOption("rose", "Rose", "#C2185B", Color(0xFFC2185B)),
    AccentColorOption("amber", "Amber", "#B85C00", Color(0xFFB85C00)),
    AccentColorOption("blue", "Blue", "#1E5FD8", Color(0xFF1E5FD8)),
    AccentColorOption("green", "Green", "#1B7F4B", Color(0xFF1B7F4B)),
    AccentColorOption("purple", "Purple", "#6A3FC8", Color(0xFF6A3FC8)),
    AccentColorOption("teal", "Teal", "#00796B", Color(0xFF00796B)),
    AccentColorOption("indigo", "Indigo", "#3949AB", Color(0xFF3949AB)),
    AccentColorOption("ocean", "Ocean", "#00778B", Color(0xFF00778B)),
    AccentColorOption("coral", "Coral", "#BF360C", Color(0xFFBF360C)),
    AccentColorOption("brown", "Brown", "#6D4C41", Color(0xFF6D4C41)),
    AccentColorOption("slate", "Slate", "#455A64", Color(0xFF455A64)),
    AccentColorOption("gold", "Gold", "#826500", Color(0xFF826500)),
)

/**
 * Null, blank or non-hex text, and any digit count other than six or eight, give fallback; for
 * example " #1E5FD8 " is trimmed to 1E5FD8, parsed to 0x1E5FD8 and made opaque.
 */
fun parseHexColor(hex: String?, fallback: Color = RonovaDefaultAccent): Color {
    if (hex.isNullOrBlank()) return fallback
    var result = fallback
    try {
        val clean = hex.trim().removePrefix("#")
        // Parsing runs before the length check, so non-hex characters such as "zz" throw here and
        // reach the catch, while "FFF" parses but is then discarded.
        val colorValue = clean.toLong(16)
        result = if (clean.length == 6) {
            Color(0xFF000000L or colorValue)
        } else if (clean.length == 8) {
            // Eight digits are read as ARGB, so the first two set the alpha; for example, 80 gives
            // about half opacity.
            Color(colorValue)
        } else {
            fallback // Return fallback
        }
    } catch (e: Exception) {
        result = fallback
    }
    return result
}
