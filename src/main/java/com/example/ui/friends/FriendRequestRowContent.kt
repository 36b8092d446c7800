/*
 * Draws one incoming friend request as a row inside a column. The row shows the sender's avatar,
 * the sender's name over a fixed subtitle, and round accept and reject buttons. Their click
 * handlers come from AcceptFriendRequestAction and FriendRequestRejectClick, built from the
 * request, the coroutine scope, the repository and the shared processingRequestId state. Those
 * handlers are remembered, so recomposition reuses them until a key changes. The caller supplies
 * isProcessing; while it is true, both buttons are disabled and the accept button shows a spinner.
 */
package com.example.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.UserAvatar
import com.example.ui.theme.RonovaBackground
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.FriendRequestRowContent(
    req: FriendRequest,
    isProcessing: Boolean,
    coroutineScope: CoroutineScope,
    currentProfile: UserProfile,
    userRepository: UserRepository,
    accentColor: Color,
    processingRequestId: MutableState<String?>
) {
    // All four sides get the same 14.dp inset, so the avatar and buttons sit 14.dp in from the
    // row's edges.
    val modifier = Modifier.fillMaxWidth()
        .padding(
            start = 14.dp,
            top = 14.dp,
            end = 14.dp,
            bottom = 14.dp
        )
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ifBlank turns an empty or whitespace-only avatar URL into null, so UserAvatar never
        // receives a blank string as a URL.
        UserAvatar(
            avatarUrl = req.effectiveSenderAvatar.ifBlank { null },
            displayName = req.effectiveSenderName,
            size = 46.dp
        )
        Spacer(modifier = Modifier.width(14.dp))
        // Weight 1 gives the text column all width left after the avatar, the spacers and the two
        // 38.dp buttons, which pushes the buttons to the row's end.
        Column(modifier = Modifier.weight(1.0f)) {
            Text(
                text = req.effectiveSenderName,
                style = MaterialTheme.typography.titleSmall.copy(
                    color = RonovaTextPrimary,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = "Wants to be friends",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = RonovaTextSecondary
                )
            )
        }
        // The keys make the accept handler be rebuilt when the processing flag, the request, the
        // scope, the profile or the repository changes. Otherwise a stale handler could keep an
        // old request or flag.
        val onAccept = remember(isProcessing, req, coroutineScope, currentProfile, userRepository) {
            AcceptFriendRequestAction(
                isProcessing,
                req,
                coroutineScope,
                processingRequestId,
                currentProfile,
                userRepository
            )
        }
        // Disabling while processing keeps a second tap from starting another accept or reject for
        // the same row.
        IconButton(
            onClick = onAccept,
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(accentColor)
                .testTag("accept_friend_request_btn"),
            enabled = !isProcessing
        ) {
            // Only the accept button swaps its icon for a 20.dp spinner inside the 38.dp circle.
            // The reject button keeps its icon and is only disabled.
            if (isProcessing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = "Accept",
                    tint = RonovaBackground
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Unlike the accept handler, currentProfile is not a key here, because
        // FriendRequestRejectClick is not given the profile.
        val onReject = remember(isProcessing, req, coroutineScope, userRepository) {
            FriendRequestRejectClick(
                isProcessing,
                req,
                coroutineScope,
                processingRequestId,
                userRepository
            )
        }
        // The test tags on both buttons let UI tests find accept and reject separately within a
        // row.
        IconButton(
            onClick = onReject,
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(4294178038))
                .testTag("reject_friend_request_btn"),
            enabled = !isProcessing
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Reject",
                tint = RonovaTextSecondary
            )
        }
    }
}
