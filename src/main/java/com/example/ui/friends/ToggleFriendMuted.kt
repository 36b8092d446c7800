package com.example.ui.friends

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

private suspend fun toggleFriendMuted(repository: UserRepository, friend: FriendRecord) {
    // Exceptions from the repository call reach the caller, so the snackbar appears only on
    // success.
    repository.setFriendMuted(friend.friendId, !friend.isMuted)
    // friend still holds the state from before the toggle
    AppSnackbarController.show(if (!friend.isMuted) "Notifications muted" else "Notifications unmuted")
}
