/*
 * Clears the conversation for the given chat and both participants, then hides the clear-chat
 * sheet and confirms with a snackbar.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.repository.ChatRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal class ClearChatAction(
    private val chatRepository: ChatRepository,
    private val chatId: String,
    private val currentUserId: String,
    private val recipientId: String,
    private val showClearChatSheetState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            chatRepository.clearChat(chatId, currentUserId, recipientId)
            // Reached only when clearChat returns normally, so on failure the sheet stays open and
            // the error message is shown instead.
            showClearChatSheetState.value = false
            AppSnackbarController.show("Chat cleared")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
