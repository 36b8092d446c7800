package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

/** Deletes the friend, closes the confirm dialog and notifies the caller. */
suspend fun removeFriend(userRepository: UserRepository, friend: FriendRecord, displayName: String, showDeleteConfirmDialog: MutableState<Boolean>, onFriendDeleted: () -> Unit) { try { userRepository.deleteFriend(friend.friendId) ; showDeleteConfirmDialog.value = false ; AppSnackbarController.show("$displayName removed") ; onFriendDeleted() } catch (e: Exception) { AppSnackbarController.show("Error: ${e.message}") } }
