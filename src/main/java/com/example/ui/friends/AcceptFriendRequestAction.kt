/*
 * Builds a click handler that accepts one incoming friend request in a coroutine. While the work
 * runs, the request's id is stored in shared Compose state so the UI can mark that request as
 * busy. Accepting needs a loaded profile, and every outcome is reported through the snackbar
 * controller.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accepts an incoming friend request.
 */
class AcceptFriendRequestAction(
    private val isProcessing: Boolean,
    private val req: FriendRequest,
    private val coroutineScope: CoroutineScope,
    private val processingRequestIdState: MutableState<String?>,
    private val currentProfile: UserProfile?,
    private val userRepository: UserRepository
) : () -> Unit {

    override fun invoke() {
        // The flag is captured when the action is built, so the handler returns only if a request
        // was already in flight at that moment.
        if (isProcessing) return
        // The id is set before the launch, so the busy marker is visible as soon as the tap is
        // handled.
        processingRequestIdState.value = req.effectiveRequestId
        coroutineScope.launch {
            try {
                try {
                    // A null profile means it has not loaded yet, so nothing is sent and the user
                    // is asked to retry.
                    if (currentProfile != null) {
                        userRepository.acceptFriendRequest(req, currentProfile)
                        AppSnackbarController.show("Accepted friend request from ${req.effectiveSenderName}!")
                    } else {
                        AppSnackbarController.show("Profile loading. Please try again.")
                    }
                } catch (e: Exception) {
                    AppSnackbarController.show("Failed to accept: ${e.message}")
                }
            } finally {
                // The busy id is cleared whether the accept succeeded, failed or was skipped for a
                // missing profile.
                processingRequestIdState.value = null
            }
        }
    }
}
