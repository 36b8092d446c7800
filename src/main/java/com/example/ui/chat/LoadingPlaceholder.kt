package com.example.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Loading placeholder: a small progress indicator centred in the image slot,
 * drawn in the half-transparent accent colour.
 */
internal fun loadingPlaceholder(
	accentColor: Color,
): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	Box(
		contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()
	) {
		// The fixed 20.dp spinner stays small whatever the slot size. The full-size Box centres
		// it. Alpha 0.5f draws the accent colour at half opacity.
		CircularProgressIndicator(
			modifier = Modifier.size(20.dp),
			color = accentColor.copy(alpha = 0.5f),
			strokeWidth = 2.dp
		)
	}
}
