/*
 * A suspend callback that sets the recipient's blocked flag to false through the repository and
 * reports the result in a snackbar.
 */
package com.example.ui.chat

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage
import kotlinx.coroutines.CoroutineScope

internal class UnblockFriendAction(
    private val userRepository: UserRepository,
    private val recipientId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            userRepository.setFriendBlocked(recipientId, false)
            AppSnackbarController.show("User unblocked")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
