/*
 * Saves the connection alerts setting and shows a snackbar message on failure; no UI state is
 * changed here.
 */
package com.example.ui.settings

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

suspend fun saveConnectionAlerts(userRepository: UserRepository, enabled: Boolean) {
    try {
        userRepository.updateConnectionAlerts(enabled)
    } catch (e: Exception) {
        AppSnackbarController.show(e.toUserMessage())
    }
}
