/*
 * Sends the trimmed text through the repository and shows any failure in a snackbar instead of
 * throwing it to the caller.
 */
package com.example.ui.chat

import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal suspend fun sendChatMessage(
    chatRepository: ChatRepository,
    chatId: String,
    recipientId: String,
    currentProfile: UserProfile?,
    trimmed: String
) {
    try {
        // Uses a fixed default sender name when the profile or its display name is null.
        val displayName = currentProfile?.displayName ?: "Ronova User"
        chatRepository.sendMessage(chatId, recipientId, displayName, trimmed)
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
