/*
 * Builds a click handler that sends a friend request to a found user from a coroutine. The target
 * uid is stored in shared Compose state while the request is in flight, which also guards against
 * repeated taps. The state is reset in finally once the coroutine ends.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a friend request to a found user.
 */
class SendFriendRequestAction(
    private val isProcessing: Boolean,
    private val targetUid: String,
    private val coroutineScope: CoroutineScope,
    private val processingUserIdState: MutableState<String?>,
    private val currentProfile: UserProfile?,
    private val userRepository: UserRepository,
    private val foundUser: UserProfile
) : () -> Unit {

    override fun invoke() {
        // isProcessing is fixed when the action is built, so the guard also reads the live state.
        if (isProcessing || processingUserIdState.value == targetUid) return
        // The uid is written before the launch, so a second tap arriving before the coroutine
        // starts already sees it and returns.
        processingUserIdState.value = targetUid
        coroutineScope.launch {
            try {
                // With no loaded profile, nothing is sent and no message is shown, though the busy
                // uid is still cleared below.
                currentProfile?.let { profile ->
                    try {
                        userRepository.sendFriendRequest(foundUser, profile)
                        AppSnackbarController.show("Friend request sent to ${foundUser.displayName}")
                    } catch (e: Exception) {
                        // Failures are turned into text by toUserMessage instead of showing the
                        // raw exception message.
                        AppSnackbarController.show(e.toUserMessage())
                    }
                }
            } finally {
                processingUserIdState.value = null
            }
        }
    }
}
