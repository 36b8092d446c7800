/*
 * Deletes a photo message by id alone, then closes the photo confirmation sheet and the fullscreen
 * viewer and confirms by snackbar.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.ChatMessage
import com.example.data.repository.ChatRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal suspend fun deletePhotoMessage(
    repository: ChatRepository,
    chatId: String,
    targetPhoto: ChatMessage,
    showDeletePhotoConfirmSheet: MutableState<ChatMessage?>,
    viewingFullscreenImage: MutableState<ChatMessage?>
) {
    try {
        repository.deleteMessage(chatId, targetPhoto.id)
        // Here the sheet state holds the photo itself, so null hides it; failure leaves both
        // states set.
        showDeletePhotoConfirmSheet.value = null
        viewingFullscreenImage.value = null
        AppSnackbarController.show("Photo deleted")
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
