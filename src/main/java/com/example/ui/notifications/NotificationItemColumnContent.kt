/*
 * Renders one notification card: the sender's avatar, the title with a time of day, the message
 * and a mark-read button. For a "friend_request_received" notification with a matching request, it
 * adds decline and accept buttons. Both friend-request handlers share the caller's
 * processingRequestId state. The accept path sets it to the request id while the repository call
 * runs and clears it afterwards. The isProcessing flag from the caller disables both buttons and
 * swaps the accept check for a spinner.
 */
package com.example.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.AppNotification
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.components.UserAvatar
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary
import com.example.ui.util.toUserMessage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isProcessing is a plain value and is not derived here from processingRequestId. The disabled
 * state and the spinner therefore change only when the caller passes a new value.
 */
@Composable
internal fun ColumnScope.NotificationItemColumnContent(
    notification: AppNotification,
    matchingRequest: FriendRequest?,
    scope: CoroutineScope,
    repository: UserRepository,
    isProcessing: Boolean,
    currentProfile: UserProfile,
    accentColor: Color,
    processingRequestId: MutableState<String?>
) {
    // In the header row, the 42dp avatar, the 12dp spacer and the 28dp mark-read button take fixed
    // widths, and the text column's weight(1f) takes what is left. A blank avatar URL becomes
    // null, and a blank sender name falls back to "Ronova". The title is bold while the
    // notification is unread. The time is remembered per createdAt, so a null createdAt shows the
    // time of first composition and keeps it.
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), content = {
        Row(verticalAlignment = Alignment.Top, content = {
            UserAvatar(
                avatarUrl = notification.senderAvatar.takeIf { it.isNotBlank() },
                displayName = notification.senderName.ifBlank { "Ronova" },
                size = 42.dp,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f), content = {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, content = {
                    Text(notification.title, style = MaterialTheme.typography.titleSmall.copy(color = RonovaTextPrimary, fontWeight = if (notification.isRead) FontWeight.Medium else FontWeight.Bold))
                    Text(remember(notification.createdAt) { SimpleDateFormat("h:mm a", Locale.getDefault()).format(notification.createdAt?.toDate() ?: Date()) }, style = MaterialTheme.typography.labelSmall.copy(color = RonovaTextSecondary))
                })
                Spacer(modifier = Modifier.height(2.dp))
                Text(notification.message, style = MaterialTheme.typography.bodyMedium.copy(color = RonovaTextPrimary))
            })
            IconButton(
                modifier = Modifier.size(28.dp),
                onClick = MarkNotificationReadOnClick(notification, scope, repository),
            ) {
                // This button appears whether or not the notification is already read. Its handler
                // is built from the notification, scope and repository.
                Icon(Icons.Filled.Done, contentDescription = "Mark read", tint = RonovaTextSecondary)
            }
        })
        // Incoming friend requests get decline / accept actions
        if (notification.type == "friend_request_received") {
            // The action row needs a matching request. With a null request, only the mark-read
            // button is shown. Inside this block, `it` is the FriendRequest, also in the accept
            // onClick lambda, since that lambda takes no parameter.
            matchingRequest?.let {
                // The 10dp gap and the action row are emitted only when a matching request exists.
                Spacer(modifier = Modifier.height(10.dp))
                // Arrangement.End pushes decline and then accept to the right edge. Both buttons
                // are disabled while isProcessing is true, so a repeat tap cannot start a second
                // call.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically, content = {
                    IconButton(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFF3F4F6)),
                        enabled = !isProcessing,
                        onClick = DeclineFriendRequestOnClick(scope, notification, repository, it, processingRequestId),
                        content = NotificationCenterSlots.declineIcon,
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    IconButton(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(accentColor),
                        enabled = !isProcessing,
                        onClick = {
                            scope.launch {
                                // The request id is written before the suspend call, so the caller
                                // can reflect the pending state during the network work.
                                processingRequestId.value = it.id
                                // Any Exception thrown by the accept call is caught, so a failure
                                // does not escape the coroutine launched in scope.
                                try {
                                    // The current profile is passed as the responder, together
                                    // with the notification id and the matched request.
                                    repository.acceptIncomingFriendRequest(
                                        notificationId = notification.id,
                                        request = it,
                                        responder = currentProfile,
                                    )
                                } catch (e: Exception) {
                                    // The failure is shown to the user as a snackbar message and
                                    // is not rethrown.
                                    AppSnackbarController.show(e.toUserMessage())
                                } finally {
                                    // The id is cleared in finally, so it resets after both
                                    // success and failure and the buttons do not stay disabled.
                                    processingRequestId.value = null
                                }
                            }
                        },
                    ) {
                        // The spinner and the icon are both 16dp, so the 34dp button keeps its
                        // size when the content switches.
                        if (isProcessing) {
                            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                        } else {
                            Icon(Icons.Filled.Check, contentDescription = "Confirm", tint = Color.White, modifier = Modifier.size(16.dp))
                        }
                    }
                })
            }
        }
    })
}
