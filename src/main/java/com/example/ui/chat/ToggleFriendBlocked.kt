package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import kotlinx.coroutines.CoroutineScope

private class ToggleFriendBlocked(
    private val friend: FriendRecord,
    private val userRepository: UserRepository,
    private val selectedFriendForActionDelegate: MutableState<FriendRecord?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Flipped from the captured record, not a fresh read, so a stale record writes its shown
        // state inverted.
        val newBlocked = !friend.isBlocked
        userRepository.setFriendBlocked(friend.friendId, newBlocked)
        // Reached only if the write returns; a thrown error leaves the selection set and no
        // snackbar shown.
        selectedFriendForActionDelegate.value = null
        AppSnackbarController.show(if (newBlocked) "Friend blocked" else "Friend unblocked")
    }
}
