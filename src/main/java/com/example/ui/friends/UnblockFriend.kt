package com.example.ui.friends

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

/** Unblocks the friend and reports the outcome. */
suspend fun unblockFriend(userRepository: UserRepository, friend: FriendRecord) { try { userRepository.setFriendBlocked(friend.friendId, false) ; AppSnackbarController.show("User unblocked") } catch (e: Exception) { AppSnackbarController.show("Error: ${e.message}") } }
