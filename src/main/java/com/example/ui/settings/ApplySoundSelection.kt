/*
 * Applies the picked sound to the message slot or the friend-request slot. It sets the device
 * sound, copies the key into the matching UI state, saves it through the repository, then stops
 * the preview and closes the sheet. Any exception shows a snackbar and leaves the sheet open.
 */
package com.example.ui.settings

import androidx.compose.runtime.MutableState

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.NotificationSoundManager
import com.example.ui.util.SoundPreviewPlayer
import com.example.ui.util.toUserMessage

suspend fun applySoundSelection(
    isMsgType: Boolean,
    context: android.content.Context,
    userRepository: UserRepository,
    previewPlayer: SoundPreviewPlayer,
    selectedSoundKey: MutableState<String>,
    currentMsgSoundKey: MutableState<String>,
    currentFriendReqSoundKey: MutableState<String>,
    soundSheetType: MutableState<String?>,
) {
    try {
        if (isMsgType) {
            // The device sound and UI state change before the repository call, so a failed save
            // leaves them changed.
            NotificationSoundManager.setMessageSound(context, selectedSoundKey.value)
            currentMsgSoundKey.value = selectedSoundKey.value
            userRepository.updateMessageSound(selectedSoundKey.value)
            AppSnackbarController.show("Message sound applied")
        } else {
            NotificationSoundManager.setFriendRequestSound(context, selectedSoundKey.value)
            currentFriendReqSoundKey.value = selectedSoundKey.value
            userRepository.updateFriendRequestSound(selectedSoundKey.value)
            AppSnackbarController.show("Friend request sound applied")
        }
        previewPlayer.stop()
        soundSheetType.value = null
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
