package com.example.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.example.ui.theme.RonovaLightTextPrimary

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

/**
 * Error placeholder, for an image that can't be fetched: one solid shape in a light colour taken
 * from the label, so neighbouring items differ, with the label on it in dark text. Without the
 * label it is the plain colour alone, as the chat background behind the message bubbles.
 */
internal fun errorPlaceholder(
	label: String,
	showLabel: Boolean = true,
): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	Box(
		contentAlignment = Alignment.Center,
		modifier = Modifier
			.fillMaxSize()
			.clip(RoundedCornerShape(if (showLabel) 12.dp else 0.dp))
			.background(Color.hsv((label.hashCode() * 137).mod(360).toFloat(), 0.35f, 0.9f))
	) {
		if (showLabel) Text(text = label, color = RonovaLightTextPrimary, fontSize = 12.sp, textAlign = TextAlign.Center)
	}
}
