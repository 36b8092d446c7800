/*
 * Shows a round picture from one of three sources: a URL loaded by Coil, a bitmap decoded in
 * memory, or the name's initial. All three are clipped to the same tinted circle inside a box of
 * the given size. The decoded bitmap is remembered per source string, so decoding repeats only
 * when avatarUrl changes. The status dot is drawn last, on top of the picture.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaOnline
import com.example.ui.util.ImageUtils

// Round user picture: an http/file/content URL (through Coil) or a Base64 / data-URI image, else
// the name's first letter; showStatus adds the green online dot.
@Composable
fun UserAvatar(
    avatarUrl: String?,
    displayName: String,
    size: Dp = 40.dp,
    showStatus: Boolean = false,
    modifier: Modifier = Modifier
) {
    val accent = LocalAccentColor.current
    // Null or blank input counts as no picture and falls to the initial.
    val source = avatarUrl?.takeIf { it.isNotBlank() }
    // Only these four prefixes count as URLs. Every other non-blank string goes to
    // ImageUtils.decodeBitmap.
    val isUrl = source != null && listOf("http://", "https://", "file://", "content://").any { source.startsWith(it) }
    // Decoding runs during composition, not on a background thread. A null result falls through to
    // the initial.
    val bitmap = remember(source) { if (source != null && !isUrl) ImageUtils.decodeBitmap(source) else null }
    // The light accent tint shows behind transparent images and while Coil loads.
    val circle = Modifier.fillMaxSize().clip(CircleShape).background(accent.copy(alpha = 0.15f))

    Box(modifier = modifier.size(size)) {
        when {
            isUrl -> AsyncImage(model = source, contentDescription = displayName, contentScale = ContentScale.Crop, modifier = circle)
            bitmap != null -> Image(bitmap.asImageBitmap(), contentDescription = displayName, contentScale = ContentScale.Crop, modifier = circle)
            else -> Box(modifier = circle, contentAlignment = Alignment.Center) {
                // Takes the first character after trimming. A blank name gives empty text, leaving
                // only the tinted circle.
                Text(displayName.trim().take(1).uppercase(), color = accent, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
            }
        }
        if (showStatus) {
            // The dot is a quarter of the avatar size, e.g. 10.dp on 40.dp. Its 2.dp
            // surface-colored ring sets it apart from the picture.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).size(size * 0.25f).clip(CircleShape)
                    .background(RonovaOnline).border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
            )
        }
    }
}
