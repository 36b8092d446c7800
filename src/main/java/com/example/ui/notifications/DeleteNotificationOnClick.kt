package com.example.ui.notifications

import com.example.data.model.AppNotification
import com.example.data.repository.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click callback: deletes the notification from the repository on tap.
 */
internal class DeleteNotificationOnClick(
    private val coroutineScope: CoroutineScope,
    private val userRepository: UserRepository,
    private val notif: AppNotification
) : () -> Unit {
    override fun invoke() {
        // Fire-and-forget in the given scope: no snackbar or state change follows, and a failure
        // is not handled here.
        coroutineScope.launch { userRepository.deleteNotification(notif.id) }
    }
}
