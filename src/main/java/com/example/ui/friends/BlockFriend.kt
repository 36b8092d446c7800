package com.example.ui.friends

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

/** Blocks the friend and reports the outcome. */
suspend fun blockFriend(userRepository: UserRepository, friend: FriendRecord) { try { userRepository.setFriendBlocked(friend.friendId, true) ; AppSnackbarController.show("User blocked") } catch (e: Exception) { AppSnackbarController.show("Error: ${e.message}") } }
