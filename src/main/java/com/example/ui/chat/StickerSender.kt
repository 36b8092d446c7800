/*
 * Sends one sticker as a chat message with empty text, type "sticker", and the sticker's id and
 * url as its reference; failures show a snackbar, while success shows nothing.
 */
package com.example.ui.chat

import com.example.data.model.StickerItem
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal class StickerSender(
    private val chatRepository: ChatRepository,
    private val chatId: String,
    private val recipientId: String,
    private val currentProfile: UserProfile?,
    private val sticker: StickerItem
) {
    suspend operator fun invoke() {
        try {
            // Without a loaded profile, the sender name falls back to a fixed default string; the
            // unnamed null fills the positional parameter after text.
            chatRepository.sendMessage(
                chatId = chatId,
                recipientId = recipientId,
                senderName = currentProfile?.displayName ?: "Ronova User",
                text = "",
                null,
                messageType = "sticker",
                stickerId = sticker.id,
                stickerAssetReference = sticker.url
            )
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
