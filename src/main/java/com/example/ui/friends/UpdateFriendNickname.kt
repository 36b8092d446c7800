/*
 * Saves a friend's trimmed nickname, then closes the rename dialog and confirms. On any exception
 * it leaves the dialog open and shows the error message.
 */
package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

internal suspend fun updateFriendNickname(
    repository: UserRepository,
    friend: FriendRecord,
    newNicknameInput: MutableState<String>,
    showRenameDialog: MutableState<Boolean>
) {
    try {
        repository.updateFriendNickname(friend.friendId, newNicknameInput.value.trim())
        // Runs only after the write returns without throwing.
        showRenameDialog.value = false
        AppSnackbarController.show("Nickname updated")
    } catch (e: Exception) {
        AppSnackbarController.show("Error: ${e.message}")
    }
}
