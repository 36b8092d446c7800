/*
 * Stops the sound preview player when the Compose effect that returns this result is disposed.
 */
package com.example.ui.settings

import androidx.compose.runtime.DisposableEffectResult

import com.example.ui.util.SoundPreviewPlayer

class PreviewPlayerDisposer(private val previewPlayer: SoundPreviewPlayer) : DisposableEffectResult {
    override fun dispose() { previewPlayer.stop() }
}
