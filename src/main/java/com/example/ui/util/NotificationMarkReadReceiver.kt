package com.example.ui.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.data.repository.ChatRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// "Mark as read" action of a message notification: marks the chat's messages to me as read, then
// clears the notification and its history.
class NotificationMarkReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chatId = intent.getStringExtra("chat_id") ?: return
        val senderId = intent.getStringExtra("sender_id") ?: return
        val currentUserId = Firebase.auth.currentUser?.uid ?: return
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ChatRepository(context).markMessagesAsRead(chatId, currentUserId)
            } finally {
                RonovaNotificationHelper.cancelNotification(context, senderId)
                pendingResult.finish()
            }
        }
    }
}
