/*
 * Builds a click handler that unblocks a user by uid in a coroutine and reports success or failure
 * through the snackbar. It keeps no busy state, so each tap launches its own call.
 */
package com.example.ui.friends

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Unblocks a user by uid.
 */
class UnblockUserAction(
    private val coroutineScope: CoroutineScope,
    private val userRepository: UserRepository,
    private val targetUid: String
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch {
            try {
                userRepository.setFriendBlocked(targetUid, false)
                AppSnackbarController.show("User unblocked")
            } catch (e: Exception) {
                AppSnackbarController.show("Failed to unblock: ${e.message}")
            }
        }
    }
}
