/*
 * Deletes a message for everyone, then closes the confirmation sheet, clears the selection and
 * confirms by snackbar; a thrown exception shows its user message instead.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.ChatMessage
import com.example.data.repository.ChatRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal suspend fun deleteMessageForEveryone(
    repository: ChatRepository,
    chatId: String,
    msg: ChatMessage,
    currentUserId: String,
    showDeleteConfirmSheet: MutableState<Boolean>,
    targetActionMessage: MutableState<ChatMessage?>
) {
    try {
        // The true flag is the only argument that differs from deleteMessageForMe.
        repository.deleteMessage(chatId, msg.id, true, currentUserId)
        showDeleteConfirmSheet.value = false
        targetActionMessage.value = null
        AppSnackbarController.show("Deleted for everyone")
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
