/*
 * Deletes a friend through the repository and reports success or failure in a snackbar.
 */
package com.example.ui.chat

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal suspend fun deleteFriend(
    friend: FriendRecord,
    userRepository: UserRepository
) {
    try {
        userRepository.deleteFriend(friend.friendId)
        // Shown only after the delete returns without throwing.
        AppSnackbarController.show("${friend.effectiveDisplayName} removed")
    } catch (e: Exception) {
        // Failures end here, so callers see no Exception.
        AppSnackbarController.show(e.toUserMessage())
    }
}
