package com.example.ui.chat

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

internal suspend fun toggleFriendBlock(
    friend: FriendRecord,
    userRepository: UserRepository
) {
    // Flipped from the captured record, not a fresh read, so a stale record writes its shown
    // state inverted.
    val newBlocked = !friend.isBlocked
    userRepository.setFriendBlocked(friend.friendId, newBlocked)
    // Reached only if the write returns; a thrown error reaches the caller, which then leaves the
    // selection set, and no snackbar is shown.
    AppSnackbarController.show(if (newBlocked) "Friend blocked" else "Friend unblocked")
}
