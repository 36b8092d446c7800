/*
 * Firestore document model for one chat message. Every property has a default, so the class gets a
 * no-argument constructor, and unknown stored fields are ignored. Null createdAt and updatedAt are
 * filled with server time on write. isSticker and isImage work out the message kind from
 * messageType or from which content fields are set, with sticker taking precedence.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class ChatMessage(
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val receiverId: String = "",
    val messageType: String = "text",
    val text: String = "",
    val imageUrl: String? = null,
    val stickerId: String? = null,
    val stickerAssetReference: String? = null,
    val memberUids: List<String> = emptyList(),
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
    val deliveredAt: Timestamp? = null,
    val readAt: Timestamp? = null,
    val isDeleted: Boolean = false,
    val deletedForEveryone: Boolean = false,
    val deletedFor: List<String> = emptyList(),
    val deletedAt: Timestamp? = null,
    val replyToMessageId: String? = null,
    val status: String = "sent"
) {
    /**
     * A message is a sticker if its type matches case-insensitively or either sticker field is
     * non-blank, so a "text" message carrying a stickerId still counts as a sticker.
     */
    val isSticker: Boolean
        get() = messageType.equals("sticker", ignoreCase = true) || 
                !stickerId.isNullOrBlank() || 
                !stickerAssetReference.isNullOrBlank()

    /**
     * Stickers win: a message with both imageUrl and stickerId reports isImage false.
     */
    val isImage: Boolean
        get() = !isSticker && (messageType.equals("image", ignoreCase = true) || !imageUrl.isNullOrBlank())
}
