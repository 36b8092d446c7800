/*
 * Handles pinch zoom, clamped panning and drag-to-dismiss for a fullscreen image through
 * caller-owned states.
 */
package com.example.ui.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.data.model.ChatMessage

internal suspend fun PointerInputScope.detectZoomAndPan(
    scale: MutableState<Float>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
    viewingFullscreenImage: MutableState<ChatMessage?>
) {
    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
        if (scale.value > 1f) {
            // At scale 2 on a 1000-pixel-wide area, maxX is 500, half the width the zoom adds.
            val maxX = (size.width * (scale.value - 1f)) / 2f
            val maxY = (size.height * (scale.value - 1f)) / 2f
            offsetX.value = (offsetX.value + pan.x * scale.value).coerceIn(-maxX, maxX)
            offsetY.value = (offsetY.value + pan.y * scale.value).coerceIn(-maxY, maxY)
        } else {
            offsetX.value = 0f
            offsetY.value = (offsetY.value + pan.y).coerceAtLeast(0f) // Only drag down to dismiss
            // Accumulated downward drag beyond 200 pixels clears the viewed image.
            if (offsetY.value > 200f) {
                viewingFullscreenImage.value = null
            }
        }
    }
}
