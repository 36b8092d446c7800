/*
 * Deletes a message only for the current user via the false flag, then hides the confirmation
 * sheet, clears the selected message and confirms by snackbar.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.ChatMessage
import com.example.data.repository.ChatRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal suspend fun deleteMessageForMe(
    repository: ChatRepository,
    chatId: String,
    msg: ChatMessage,
    currentUserId: String,
    showDeleteConfirmSheet: MutableState<Boolean>,
    targetActionMessage: MutableState<ChatMessage?>
) {
    try {
        repository.deleteMessage(chatId, msg.id, false, currentUserId)
        // Runs only after a successful delete; on failure the sheet and selection stay set.
        showDeleteConfirmSheet.value = false
        targetActionMessage.value = null
        AppSnackbarController.show("Deleted for me")
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
