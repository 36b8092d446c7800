/*
 * Takes each new incoming friend-request list into UI state and posts a system notification for
 * every request missing from the previous list. The caller must keep the same MutableState holders
 * across calls: previousRequestIds carries the ids of the last list, and the first call only
 * records them. Each notification runs in its own coroutine and is skipped when
 * isBlockedBidirectional reports a block.
 */
package com.example.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.model.ChatRoom
import com.example.data.model.FriendRequest
import com.example.data.repository.UserRepository
import com.example.ui.util.RonovaNotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun handleIncomingRequests(
    reqList: List<FriendRequest>,
    coroutineScope: CoroutineScope,
    incomingRequests: MutableState<List<FriendRequest>>,
    hasInitializedRequests: MutableState<Boolean>,
    previousRequestIds: MutableState<Set<String>>,
    userId: String,
    userRepository: UserRepository,
    context: Context
) {
    incomingRequests.value = reqList
    val currentReqIds = reqList.map { it.effectiveRequestId }.toSet()
    if (!hasInitializedRequests.value) {
        // First load: remember existing requests without notifying about them
        previousRequestIds.value = currentReqIds
        hasInitializedRequests.value = true
    } else {
        // A request counts as new when its id was absent last time. For example, previous {a, b}
        // and now [b, c] notifies only c. Requests sent by userId itself are skipped.
        val newRequests = reqList.filter { it.effectiveRequestId !in previousRequestIds.value && it.senderId != userId }
        newRequests.forEach { req ->
            coroutineScope.launch {
                val isBlocked = userRepository.isBlockedBidirectional(userId, req.senderId)
                if (!isBlocked) {
                    RonovaNotificationHelper.showFriendNotification(
                        context,
                        "Friend Request Received",
                        "${req.effectiveSenderName} sent you a friend request",
                        req.effectiveSenderAvatar,
                        req.effectiveSenderName
                    )
                }
            }
        }
        previousRequestIds.value = currentReqIds
    }
}

fun handleChatRooms(
    rooms: List<ChatRoom>,
    chatRooms: MutableState<List<ChatRoom>>
) {
    chatRooms.value = rooms
}
