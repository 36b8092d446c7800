/*
 * Saves the nickname currently held in the input state for the recipient, then closes the rename
 * sheet and confirms via snackbar.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal class NicknameUpdater(
    private val userRepository: UserRepository,
    private val recipientId: String,
    private val newNicknameInputState: MutableState<String>,
    private val showRenameSheetState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // The input is read at call time and passed untrimmed; if this throws, the sheet stays
            // open with the typed text kept.
            userRepository.updateFriendNickname(recipientId, newNicknameInputState.value)
            showRenameSheetState.value = false
            AppSnackbarController.show("Nickname updated")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        }
    }
}
