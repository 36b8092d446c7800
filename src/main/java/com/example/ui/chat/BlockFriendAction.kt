/*
 * Marks the chat recipient as blocked through the user repository and reports the outcome in a
 * snackbar, showing the exception's user-facing message if the call throws.
 */
package com.example.ui.chat

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal class BlockFriendAction(
    private val userRepository: UserRepository,
    private val recipientId: String
) {
    suspend operator fun invoke() {
        try {
            userRepository.setFriendBlocked(recipientId, true)
            AppSnackbarController.show("User blocked")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
