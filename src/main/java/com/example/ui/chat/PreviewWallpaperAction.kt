/*
 * No-argument callback that writes its wallpaper into the shared preview state on each call,
 * replacing any earlier one.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.WallpaperItem

internal class PreviewWallpaperAction(
	private val item: WallpaperItem,
	private val previewWallpaper: MutableState<WallpaperItem?>,
) : Function0<Unit> {
	override fun invoke() {
		previewWallpaper.value = item
	}
}
