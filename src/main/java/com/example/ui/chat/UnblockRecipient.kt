/*
 * Unblocks the recipient and shows a snackbar for either success or the caught error.
 */
package com.example.ui.chat

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal suspend fun unblockRecipient(userRepository: UserRepository, recipientId: String) {
    try {
        userRepository.setFriendBlocked(recipientId, false)
        // Shown only if setFriendBlocked returns without throwing.
        AppSnackbarController.show("User unblocked")
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
