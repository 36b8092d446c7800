/*
 * Unblocks the target friend by setting its blocked flag to false in the repository, then clears
 * the confirmation state and shows a snackbar; if the call throws, it shows the error's user
 * message instead.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

/**
 * Unblocks a friend and clears the unblock-confirmation state.
 */
internal class UnblockFriendAction(
    private val userRepository: UserRepository,
    private val target: FriendRecord,
    private val friendToUnblockConfirm: MutableState<FriendRecord?>,
) {
    suspend operator fun invoke() {
        try {
            userRepository.setFriendBlocked(target.friendId, false)
            // This is cleared only after the repository call returns, so on failure the
            // confirmation target stays set.
            friendToUnblockConfirm.value = null
            AppSnackbarController.show("User unblocked")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
