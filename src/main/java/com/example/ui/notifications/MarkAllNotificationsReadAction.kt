package com.example.ui.notifications

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

/**
 * Marks all notifications as read in the repository and surfaces
 * confirmation to the user via a snackbar.
 */
internal class MarkAllNotificationsReadAction(private val userRepository: UserRepository) {
    suspend operator fun invoke() {
        userRepository.markAllNotificationsAsRead()
        // Shown only after the repository call returns; if it throws, no snackbar appears.
        AppSnackbarController.show("All marked as read")
    }
}
