/*
 * Sends an inline reply from a message notification on an IO coroutine, keeping the broadcast
 * alive with goAsync until the send has finished or failed.
 */
package com.example.ui.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.example.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Reply action of a message notification: sends the typed text into the chat, then clears the
// notification and its history.
class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without reply text, a chat id or a recipient id, the receiver returns before goAsync, so
        // no pending result is left open.
        val replyText = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_TEXT_REPLY)?.toString() ?: return
        val chatId = intent.getStringExtra("chat_id") ?: return
        val recipientId = intent.getStringExtra("recipient_id") ?: return
        val senderName = intent.getStringExtra("sender_name") ?: "Ronova User"
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A failed send is only logged; the notification is still cleared below.
                ChatRepository(context).sendMessage(chatId, recipientId, senderName, replyText)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs whether or not the send threw, so pending result finish is always called
                // once.
                RonovaNotificationHelper.cancelNotification(context, recipientId)
                pendingResult.finish()
            }
        }
    }
}
