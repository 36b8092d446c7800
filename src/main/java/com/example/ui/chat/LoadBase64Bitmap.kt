/*
 * Decodes a bitmap from the source string, then stores the result and clears the loading flag on
 * the main thread.
 */
package com.example.ui.chat

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.ui.util.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBase64Bitmap(
    imageSource: String,
    decodedBitmap: MutableState<Bitmap?>,
    isLoadingBase64: MutableState<Boolean>
) {
    val bmp = ImageUtils.decodeBitmap(imageSource)
    // Decoding runs on the caller's dispatcher; only these state writes switch to Main.
    withContext(Dispatchers.Main) {
        decodedBitmap.value = bmp
        isLoadingBase64.value = false
    }
}
