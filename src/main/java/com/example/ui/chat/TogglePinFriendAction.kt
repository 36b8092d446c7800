/*
 * A suspend callback that flips the captured pin flag, stores the new value through the
 * repository, and shows a snackbar.
 */
package com.example.ui.chat

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage
import kotlinx.coroutines.CoroutineScope

internal class TogglePinFriendAction(
    private val isPinned: Boolean,
    private val userRepository: UserRepository,
    private val recipientId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The new value comes from the flag captured at construction; for example, true gives
            // false and "Chat unpinned".
            val newPinned = !isPinned
            userRepository.setFriendPinned(recipientId, newPinned)
            AppSnackbarController.show(if (newPinned) "Chat pinned" else "Chat unpinned")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
