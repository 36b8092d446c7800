package com.example.ui.friends

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

/** Flips the friend's pinned flag; the message is based on the state before the change. */
suspend fun togglePinned(userRepository: UserRepository, friend: FriendRecord) { userRepository.setFriendPinned(friend.friendId, !friend.isPinned) ; AppSnackbarController.show(if (!friend.isPinned) "Pinned to top" else "Unpinned") }
