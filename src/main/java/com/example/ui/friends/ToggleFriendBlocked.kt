/*
 * Flips a friend's blocked flag in the repository, clears the selected friend, then shows a
 * snackbar naming the new state.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

suspend fun toggleFriendBlocked(
    friend: FriendRecord,
    repository: UserRepository,
    selectedFriendForAction: MutableState<FriendRecord?>
) {
    // The new value comes from the record passed in. For example, isBlocked false gives true, and
    // the snackbar says "Friend blocked".
    val newBlocked = !friend.isBlocked
    // If this call throws, the selection is not cleared and no snackbar appears.
    repository.setFriendBlocked(friend.friendId, newBlocked)
    selectedFriendForAction.value = null
    AppSnackbarController.show(if (newBlocked) "Friend blocked" else "Friend unblocked")
}
