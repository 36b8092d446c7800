/*
 * Posts a message notification for a chat room's latest message unless the repository reports a
 * block between the user and that message's sender. The sender is labelled from the friend record
 * when one is passed, and the user's own name comes from the profile state, with fixed labels as
 * fallbacks.
 */
package com.example.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.ChatRoom
import com.example.data.model.FriendRecord
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.util.RonovaNotificationHelper

internal suspend fun notifyIncomingMessage(
    repository: UserRepository,
    userId: String,
    room: ChatRoom,
    senderFriend: FriendRecord?,
    context: Context,
    userProfileState: MutableState<UserProfile?>
) {
    // Prevent notifications from blocked contacts
    if (repository.isBlockedBidirectional(userId, room.lastMessageSenderId)) return

    // A non-empty nickname wins, then friendName; a null friend, or an empty nickname with a null
    // name, gives the fixed label.
    val senderDisplayName = senderFriend?.nickname?.takeIf { it.isNotEmpty() }
        ?: senderFriend?.friendName
        ?: "Ronova Friend"
    // Stays null when no friend record is passed.
    val senderAvatar = senderFriend?.friendAvatar

    // The peer's id keys the notification and is the chat to open from it.
    RonovaNotificationHelper.showMessageNotification(
        context = context,
        senderName = senderDisplayName,
        messageText = room.lastMessage,
        chatId = room.id,
        recipientId = room.lastMessageSenderId,
        senderAvatar = senderAvatar,
        myDisplayName = userProfileState.value?.displayName ?: "Ronova User"
    )
}
