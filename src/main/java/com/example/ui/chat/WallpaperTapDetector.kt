/*
 * A pointer-input handler that reacts only to long presses, which set the flag that shows the
 * wallpaper picker.
 */
package com.example.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class WallpaperTapDetector(
    private val showWallpaperPicker: MutableState<Boolean>
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // This call suspends while it listens, so invoke returns only when the pointer input ends.
        scope.detectTapGestures(
            onLongPress = { showWallpaperPicker.value = true }
        )
    }
}
