package com.example.ui.notifications

import androidx.compose.runtime.MutableState
import com.example.data.model.AppNotification
import com.example.data.model.FriendRequest
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click callback: declines the friend request and marks the
 * notification as read, then shows a confirmation snackbar. The processing
 * id is cleared whether or not the calls succeed.
 */
internal class DeclineFriendRequestOnClick(
    private val coroutineScope: CoroutineScope,
    private val notif: AppNotification,
    private val userRepository: UserRepository,
    private val matchingRequest: FriendRequest,
    private val processingRequestId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // Holds the notification's id, not the request's; set only once the coroutine starts.
            processingRequestId.value = notif.id
            try {
                userRepository.rejectFriendRequest(matchingRequest)
                // Reached only if rejecting succeeds; a failed rejection leaves the notification
                // unread.
                userRepository.markNotificationAsRead(notif.id)
                AppSnackbarController.show("Declined request")
            } finally {
                // Also runs on cancellation, so the id is not left set.
                processingRequestId.value = null
            }
        }
    }
}
