/*
 * Draws a round mark whose fill comes from the accent color in the composition, so it follows the
 * theme, with the letter sized from the same Dp as the circle.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalAccentColor

// Placeholder app mark: a solid accent circle with a white "R".
@Composable
fun RonovaLogo(size: Dp) {
    // Clipping before the background makes the fill round.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(LocalAccentColor.current),
        contentAlignment = Alignment.Center
    ) {
        // The letter is half the circle's size, as sp: 48.dp gives 24.sp.
        Text("R", color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.5f).sp)
    }
}
