package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage
import kotlinx.coroutines.CoroutineScope

private class RemoveFriend(
    private val userRepository: UserRepository,
    private val friend: FriendRecord,
    private val showDeleteFriendSheetDelegate: MutableState<Boolean>,
    private val activeTargetFriendDelegate: MutableState<FriendRecord?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The name comes from the captured record, so it is still available after deletion.
            userRepository.deleteFriend(friend.friendId)
            showDeleteFriendSheetDelegate.value = false
            activeTargetFriendDelegate.value = null
            AppSnackbarController.show("${friend.effectiveDisplayName} removed")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
