package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

/**
 * Sends a friend request, hides the add-friend sheet on success and always
 * resets the sending flag.
 */
internal class SendFriendRequestAction(
    private val userRepository: UserRepository,
    private val foundUser: UserProfile,
    private val currentProfile: UserProfile,
    private val showAddFriendSheet: MutableState<Boolean>,
    private val isSendingRequest: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            userRepository.sendFriendRequest(foundUser, currentProfile)
            // Closed only on success; after a failure the sheet stays open alongside the error
            // message.
            showAddFriendSheet.value = false
            AppSnackbarController.show("Friend request sent to ${foundUser.displayName}")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        } finally {
            // Runs on success and failure alike, so sending is never left disabled after either
            // outcome.
            isSendingRequest.value = false
        }
    }
}
