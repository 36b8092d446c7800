/*
 * Sends a new nickname for a friend to the repository and confirms it, or reports the error, in a
 * snackbar.
 */
package com.example.ui.chat

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

internal suspend fun renameFriend(
    friend: FriendRecord,
    nickname: String,
    userRepository: UserRepository
) {
    try {
        // The typed text is sent unchanged, including an empty string.
        userRepository.updateFriendNickname(friend.friendId, nickname)
        AppSnackbarController.show("Nickname updated")
    } catch (e: Exception) {
        // Unlike deleteFriend, this shows the raw exception message, and the caller sees no
        // Exception.
        AppSnackbarController.show("Error: " + e.message)
    }
}
