package com.example.ui.friends

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

private suspend fun toggleFriendPinned(repository: UserRepository, friend: FriendRecord) {
    // Nothing is caught here, so a failed update propagates and shows no snackbar.
    repository.setFriendPinned(friend.friendId, !friend.isPinned)
    // friend still holds the state from before the toggle
    AppSnackbarController.show(if (!friend.isPinned) "Pinned to top" else "Unpinned")
}
