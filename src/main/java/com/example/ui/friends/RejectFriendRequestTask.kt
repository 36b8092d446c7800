/*
 * Runs the repository decline call for one request and reports success or failure through
 * AppSnackbarController.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRequest
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

internal class RejectFriendRequestTask(
    private val userRepository: UserRepository,
    private val request: FriendRequest,
    private val processingRequestId: MutableState<String?>
) {
    /** Snackbar + clear processing when repository call returns or fails. */
    suspend fun run() {
        try {
            userRepository.rejectFriendRequest(request)
            AppSnackbarController.show("Declined friend request")
        } catch (e: Exception) {
            // If the exception has no message, the snackbar shows the text null.
            AppSnackbarController.show("Failed to decline: ${e.message}")
        } finally {
            // Runs after success and after a caught failure alike. It sets null without checking
            // which id is stored, which ends the processing state the click handler set.
            processingRequestId.value = null
        }
    }
}
