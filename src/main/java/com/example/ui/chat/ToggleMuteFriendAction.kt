/*
 * A suspend callback that flips the captured mute flag, stores the new value through the
 * repository, and shows a snackbar.
 */
package com.example.ui.chat

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage
import kotlinx.coroutines.CoroutineScope

internal class ToggleMuteFriendAction(
    private val isMuted: Boolean,
    private val userRepository: UserRepository,
    private val recipientId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The new value comes from the flag captured at construction; for example, false gives
            // true and "Notifications muted".
            val newMuted = !isMuted
            userRepository.setFriendMuted(recipientId, newMuted)
            AppSnackbarController.show(if (newMuted) "Notifications muted" else "Notifications unmuted")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
