/*
 * Renders the inside of one chat bubble: an optional tappable image, optional message text, and a
 * footer row with an edited marker, the caller's preformatted time and, for the user's own
 * messages, a delivery tick. Tapping the image writes the message into the shared
 * viewingFullscreenImage state, which the caller can observe to open a fullscreen viewer. Padding
 * and footer placement depend on whether the message carries an image.
 */
package com.example.ui.chat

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.ChatMessage
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary

/**
 * Declared on ColumnScope but lays its content out in a nested Column, so the footer's align call
 * acts on that inner Column.
 */
@Composable
internal fun ColumnScope.ChatMessageColumnContent(
    message: ChatMessage,
    isSentByMe: Boolean,
    viewingFullscreenImage: MutableState<ChatMessage?>,
    timeText: String
) {
    // True for any message with a non-blank image URL, including one that also has text, so a
    // captioned image still gets the tighter image padding.
    val isImageOnly = message.imageUrl.isNullOrBlank().not()
    // Image messages get 4dp on every side; text-only messages get 14dp horizontally and 10dp
    // vertically.
    val columnPadding = if (isImageOnly) 4.dp else 14.dp
    val columnVerticalPadding = if (isImageOnly) 4.dp else 10.dp
    Column(
        modifier = Modifier.padding(
            horizontal = columnPadding,
            vertical = columnVerticalPadding
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (!message.imageUrl.isNullOrBlank()) {
            // Tapping the image opens it in the fullscreen viewer
            val onImageClick = remember(message) {
                { viewingFullscreenImage.value = message }
            }
            ChatImageBubble(
                imageUrl = message.imageUrl,
                modifier = Modifier.fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(12.dp)),
                onClick = onImageClick
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
        // Empty text is skipped, but whitespace-only text still produces a Text.
        if (message.text.length > 0) {
            Text(
                text = message.text,
                modifier = if (isImageOnly) Modifier.padding(
                    horizontal = 10.dp,
                    vertical = 4.dp
                ) else Modifier,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = if (isSentByMe) Color.White else RonovaTextPrimary,
                    fontSize = 15.sp
                )
            )
        }
        Spacer(modifier = Modifier.height(2.dp))
        // Pushes the footer to the bubble's right edge; the extra end and bottom padding applies
        // only to image messages.
        Row(
            modifier = Modifier.align(Alignment.End)
                .padding(
                    end = if (isImageOnly) 8.dp else 0.dp,
                    bottom = if (isImageOnly) 6.dp else 0.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any non-null updatedAt marks the message as edited, and the bullet separates the
            // marker from the time.
            if (message.updatedAt != null) {
                Text(
                    text = "edited • ",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = if (isSentByMe) {
                            Color.White.copy(alpha = 0.6f)
                        } else {
                            RonovaTextSecondary.copy(alpha = 0.7f)
                        },
                        fontSize = 9.sp
                    )
                )
            }
            Text(
                text = timeText,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = if (isSentByMe) {
                        Color.White.copy(alpha = 0.75f)
                    } else {
                        RonovaTextSecondary
                    },
                    fontSize = 10.sp
                )
            )
            if (isSentByMe) {
                Spacer(modifier = Modifier.width(4.dp))
                // Either the status string or the matching timestamp counts, so status "delivered"
                // with readAt set is treated as seen.
                val isSeen = message.status == "seen" || message.readAt != null
                val isDelivered = message.status == "delivered" || message.deliveredAt != null
                // Blue marks a seen message; otherwise the tick uses the same translucent white as
                // the sent-side time text.
                val tint = if (isSeen) {
                    Color(0xFF60A5FA)
                } else {
                    Color.White.copy(alpha = 0.75f)
                }
                // A single tick shows only when neither seen nor delivered applies; otherwise a
                // double tick is drawn, blue once seen.
                if (!isSeen && !isDelivered) {
                    Icon(
                        imageVector = Icons.Default.Done,
                        contentDescription = "Sent",
                        modifier = Modifier.size(13.dp),
                        tint = tint
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.DoneAll,
                        contentDescription = if (isSeen) "Seen" else "Delivered",
                        modifier = Modifier.size(13.dp),
                        tint = tint
                    )
                }
            }
        }
    }
}
