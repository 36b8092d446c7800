package com.example.ui.friends

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

private suspend fun unblockFriend(repository: UserRepository, friend: FriendRecord) {
    // Any failure is caught and shown as a snackbar, not rethrown.
    try {
        repository.setFriendBlocked(friend.friendId, false)
        AppSnackbarController.show("User unblocked")
    } catch (e: Exception) {
        AppSnackbarController.show("Error: ${e.message}")
    }
}
