/*
 * Saves new text for an existing message, then closes the edit sheet, clears the selected message
 * and confirms by snackbar; errors are shown through their user message.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.ChatMessage
import com.example.data.repository.ChatRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal suspend fun updateEditedMessage(
    repository: ChatRepository,
    chatId: String,
    msg: ChatMessage,
    newText: String,
    showEditMessageSheet: MutableState<Boolean>,
    targetActionMessage: MutableState<ChatMessage?>
) {
    try {
        repository.updateMessage(chatId, msg.id, newText)
        // Skipped when the update throws, so the edit sheet and its message stay available.
        showEditMessageSheet.value = false
        targetActionMessage.value = null
        AppSnackbarController.show("Message updated")
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
