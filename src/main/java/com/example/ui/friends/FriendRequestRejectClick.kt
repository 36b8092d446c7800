/*
 * Click handler for declining a friend request. It stores the request's effectiveRequestId in the
 * shared processingRequestId state, then launches RejectFriendRequestTask in the given scope, and
 * that task clears the state when the repository call ends.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRequest
import com.example.data.repository.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reject tap: ignores while busy, else launches decline coroutine. */
internal class FriendRequestRejectClick(
    private val isProcessing: Boolean,
    private val request: FriendRequest,
    private val coroutineScope: CoroutineScope,
    private val processingRequestId: MutableState<String?>,
    private val userRepository: UserRepository
) : () -> Unit {
    override fun invoke() {
        // Checks the flag captured at construction, not the current value of processingRequestId.
        if (isProcessing) return
        processingRequestId.value = request.effectiveRequestId
        coroutineScope.launch {
            RejectFriendRequestTask(userRepository, request, processingRequestId).run()
        }
    }
}
