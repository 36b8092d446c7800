package com.example.ui.friends

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

/** Flips the friend's muted flag; the message is based on the state before the change. */
suspend fun toggleMuted(userRepository: UserRepository, friend: FriendRecord) { userRepository.setFriendMuted(friend.friendId, !friend.isMuted) ; AppSnackbarController.show(if (!friend.isMuted) "Notifications muted" else "Notifications unmuted") }
