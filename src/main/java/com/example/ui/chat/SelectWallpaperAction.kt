/*
 * No-argument callback that writes its wallpaper into the shared selection state on each call,
 * replacing any earlier choice.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.WallpaperItem

internal class SelectWallpaperAction(
	private val item: WallpaperItem,
	private val selectedWallpaper: MutableState<WallpaperItem?>,
) : Function0<Unit> {
	override fun invoke() {
		selectedWallpaper.value = item
	}
}
