package com.example.ui.notifications

import com.example.data.model.AppNotification
import com.example.data.repository.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click callback: marks the notification as read on tap if it
 * is currently unread.
 */
internal class MarkNotificationReadOnClick(
    private val notif: AppNotification,
    private val coroutineScope: CoroutineScope,
    private val userRepository: UserRepository
) : () -> Unit {
    override fun invoke() {
        // Already-read notifications launch no coroutine, so repeat taps make no repository call.
        if (!notif.isRead) {
            // Runs in the caller's scope so the click returns at once.
            coroutineScope.launch { userRepository.markNotificationAsRead(notif.id) }
        }
    }
}
