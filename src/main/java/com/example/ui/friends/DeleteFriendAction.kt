/*
 * Deletes the target friend through the repository, then clears the pending-deletion state and
 * confirms in a snackbar; if the call throws, it shows the error's user message instead.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

/**
 * Removes a friend and clears the pending-deletion state.
 */
internal class DeleteFriendAction(
    private val userRepository: UserRepository,
    private val target: FriendRecord,
    private val friendToDelete: MutableState<FriendRecord?>,
) {
    suspend operator fun invoke() {
        try {
            userRepository.deleteFriend(target.friendId)
            // This runs only after the delete returns, so a failed call leaves the pending target
            // set and only the error message appears.
            friendToDelete.value = null
            AppSnackbarController.show("${target.effectiveDisplayName} removed")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
