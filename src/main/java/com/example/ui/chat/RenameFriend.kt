package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import kotlinx.coroutines.CoroutineScope

private class RenameFriend(
    private val userRepository: UserRepository,
    private val friend: FriendRecord,
    private val newNicknameInputDelegate: MutableState<String>,
    private val showRenameSheetDelegate: MutableState<Boolean>,
    private val activeTargetFriendDelegate: MutableState<FriendRecord?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Read at invoke time, so the latest typed text is sent unchanged, including an empty
            // string.
            val s = newNicknameInputDelegate.value
            userRepository.updateFriendNickname(friend.friendId, s)
            showRenameSheetDelegate.value = false
            activeTargetFriendDelegate.value = null
            AppSnackbarController.show("Nickname updated")
        } catch (e: Exception) {
            AppSnackbarController.show("Error: " + e.message)
        }
    }
}
