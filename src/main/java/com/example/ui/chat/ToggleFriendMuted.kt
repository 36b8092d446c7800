package com.example.ui.chat

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

internal suspend fun toggleFriendMute(
    friend: FriendRecord,
    userRepository: UserRepository
) {
    // Flipped from the captured record, not a fresh read, so a stale record writes its shown
    // state inverted.
    val newMuted = !friend.isMuted
    userRepository.setFriendMuted(friend.friendId, newMuted)
    // Reached only if the write returns; a thrown error reaches the caller, which then leaves the
    // selection set, and no snackbar is shown.
    AppSnackbarController.show(if (newMuted) "Notifications muted" else "Notifications unmuted")
}
