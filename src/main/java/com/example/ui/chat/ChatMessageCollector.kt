/*
 * Collects each message list emitted by a flow and copies it into the Compose state. When the list
 * is not empty, it scrolls to the newest message, calls the repository's read-marking and the
 * notification cancel for the recipient, and then may auto-save the newest message's photo.
 */
package com.example.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.data.model.ChatMessage
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.ui.util.AutoSaveManager
import com.example.ui.util.RonovaNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageCollector(
    private val listState: LazyListState,
    private val chatRepository: ChatRepository,
    private val chatId: String,
    private val currentUserId: String,
    private val context: Context,
    private val recipientId: String,
    private val currentProfile: UserProfile?,
    private val messagesState: MutableState<List<ChatMessage>>
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        messagesState.value = value
        // An empty list only replaces the state, so there is no scroll, read-marking or auto-save.
        if (value.isNotEmpty()) {
            // This scrolls to the index of the last item; for example, 5 messages scroll to index
            // 4. The call suspends until the animation ends, so the later steps run after it.
            listState.animateScrollToItem(value.size - 1)
            chatRepository.markMessagesAsRead(chatId, currentUserId)
            RonovaNotificationHelper.cancelNotification(context, recipientId)
            val latest = value.last()
            // A photo is saved only when another user sent it, its URL is not blank, a profile is
            // present with received-photo saving on, and the network check passes.
            if (latest.senderId != currentUserId) {
                val imageUrl = latest.imageUrl
                if (imageUrl != null && imageUrl.isNotBlank()) {
                    val profile = currentProfile
                    if (profile != null && profile.autoSaveReceivedPhotos && AutoSaveManager.shouldAutoSaveOnCurrentNetwork(context, profile.autoSaveOnMobileData)) {
                        AutoSaveManager.saveReceivedPhotoIfNeeded(context, latest.id, imageUrl)
                    }
                }
            }
        }
    }
}
