/*
 * Uploads a picked image for the given uid through the repository. When a non-blank URL comes
 * back, it stores that URL as the pending avatar value, which saveProfile later writes. Results
 * appear in the shared snackbar.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

suspend fun uploadProfilePhoto(
    userRepository: UserRepository,
    uid: String,
    uri: Uri,
    context: Context,
    editAvatarUri: MutableState<String>,
    isUploadingPhoto: MutableState<Boolean>
) {
    try {
        val uploadedUrl = userRepository.uploadProfileImage(uid, uri, context)
        // A null or blank URL is reported as a failure, and the previous avatar value is kept.
        if (uploadedUrl.isNullOrBlank()) {
            AppSnackbarController.show("Could not process selected image")
        } else {
            editAvatarUri.value = uploadedUrl
            AppSnackbarController.show("Photo ready. Tap Save to apply.")
        }
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    } finally {
        isUploadingPhoto.value = false
    }
}
