package com.example.ui.notifications

import androidx.compose.runtime.MutableState
import com.example.data.model.AppNotification

/**
 * Stores each newly emitted notification list in the screen's state.
 */
internal class NotificationListUpdater(
    private val notifications: MutableState<List<AppNotification>>
) {
    suspend operator fun invoke(list: List<AppNotification>) {
        // Replaces the list wholesale; an empty emission clears the screen's list.
        notifications.value = list
    }
}
