/*
 * Flips a friend's pinned flag through the repository, then shows a snackbar that matches the new
 * state, and the public overload also clears the caller's selected-friend state.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

private suspend fun toggleFriendPinned(repository: UserRepository, friend: FriendRecord) {
    repository.setFriendPinned(friend.friendId, !friend.isPinned)
    // friend still holds the state from before the toggle
    AppSnackbarController.show(if (!friend.isPinned) "Pinned to top" else "Unpinned")
}

suspend fun toggleFriendPinned(
    friend: FriendRecord,
    repository: UserRepository,
    selectedFriendForAction: MutableState<FriendRecord?>
) {
    // Computed once so the write and the message agree, since friend still holds the old value.
    val newPinned = !friend.isPinned
    repository.setFriendPinned(friend.friendId, newPinned)
    selectedFriendForAction.value = null
    AppSnackbarController.show(if (newPinned) "Pinned to top" else "Unpinned")
}
