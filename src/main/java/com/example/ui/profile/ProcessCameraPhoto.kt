/*
 * Converts a captured camera bitmap into a Base64 string and stores it as the pending avatar
 * value, reporting the outcome through the shared snackbar.
 */
package com.example.ui.profile

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.ImageUtils
import com.example.ui.util.toUserMessage

fun processCameraPhoto(
    bitmap: Bitmap,
    editAvatarUri: MutableState<String>,
    isUploadingPhoto: MutableState<Boolean>
) {
    try {
        // A null or blank result counts as a failure, and the earlier avatar value is left as it
        // was.
        val base64 = ImageUtils.bitmapToBase64(bitmap, 80)
        if (base64.isNullOrBlank()) {
            AppSnackbarController.show("Could not process camera photo")
        } else {
            editAvatarUri.value = base64
            AppSnackbarController.show("Photo ready. Tap Save to apply.")
        }
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    } finally {
        // This is in a finally block, so the uploading flag is cleared after success, blank output
        // and exceptions alike.
        isUploadingPhoto.value = false
    }
}
