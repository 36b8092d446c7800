// Chat photo: a URL loads through Coil, anything else is decoded as a Base64 / data URI image.
package com.example.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.example.ui.theme.LocalAccentColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks the loader by whether imageUrl contains "://". Such strings go to Coil, with a placeholder
 * spinner while loading. Any other string is handed to loadBase64Bitmap off the main thread,
 * together with two state holders. Both branches make the whole image area clickable and use
 * contentScale.
 */
@Composable
fun ChatImageBubble(
    imageUrl: String,
    modifier: Modifier,
    onClick: () -> Unit,
    contentScale: ContentScale = ContentScale.Crop
) {
    val accentColor = LocalAccentColor.current
    // Any scheme with "://" counts, so file or content strings also take the Coil branch.
    if (imageUrl.contains("://")) {
        SubcomposeAsyncImage(
            model = imageUrl,
            contentDescription = "Photo",
            modifier = modifier.clickable(onClick = onClick),
            contentScale = contentScale,
            loading = loadingPlaceholder(accentColor)
        )
    } else {
        // Both states are keyed on imageUrl, so a new string resets them to no bitmap and loading
        // instead of keeping the previous picture.
        val decodedBitmap = remember(imageUrl) { mutableStateOf<Bitmap?>(null) }
        val isLoadingBase64 = remember(imageUrl) { mutableStateOf(true) }
        // The effect restarts when imageUrl changes and cancels the earlier load.
        // Dispatchers.Default keeps a long string's work off the UI thread.
        LaunchedEffect(imageUrl) {
            withContext(Dispatchers.Default) { loadBase64Bitmap(imageUrl, decodedBitmap, isLoadingBase64) }
        }
        // When the bitmap is null and loading is false, the box stays empty but still takes
        // clicks.
        Box(modifier = modifier.clickable(onClick = onClick), contentAlignment = Alignment.Center) {
            val bitmap = decodedBitmap.value
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScale
                )
            } else if (isLoadingBase64.value) {
                // Shown only while there is no bitmap and isLoadingBase64 is true.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = accentColor.copy(alpha = 0.5f),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
