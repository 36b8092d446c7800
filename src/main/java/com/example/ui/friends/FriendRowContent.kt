/*
 * Draws one friend as a full-width row: a 48dp avatar, a text column with the friend's name, pin
 * and mute icons and optional extra lines, and a trailing button. The constructor fixes the
 * record, the navigation callback and the accent tint. Each call to invoke reads the record again,
 * so the row shows whatever values the record holds at that point. The only action is the trailing
 * button, which hands the record back through onNavigateToFriendProfile.
 */
package com.example.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.FriendRecord
import com.example.ui.components.UserAvatar
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary

class FriendRowContent(
    private val friend: FriendRecord,
    private val onNavigateToFriendProfile: (FriendRecord) -> Unit,
    private val accentColor: Color,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The 14dp padding applies on all four sides, so the avatar, text and button sit inset
        // from the row's edges.
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            UserAvatar(
                friend.friendAvatar,
                friend.friendName,
                size = 48.dp
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives this column all width left after the avatar, the 14dp spacer and the
            // button, which pushes the button to the far end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = friend.effectiveDisplayName,
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = RonovaTextPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // The pin and mute icons each bring their own 6dp spacer, so either one can
                    // appear alone and still keep the same gap after the name.
                    if (friend.isPinned) {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            Icons.Default.PushPin,
                            contentDescription = "Pinned",
                            tint = accentColor,
                            modifier = Modifier.size(15.dp)
                        )
                    }
                    if (friend.isMuted) {
                        Spacer(Modifier.width(6.dp))
                        // Unlike the pin icon, the muted icon uses a fixed gray tint instead of
                        // the accent color.
                        Icon(
                            Icons.Default.NotificationsOff,
                            contentDescription = "Muted",
                            tint = Color(0xFF9CA3AF),
                            modifier = Modifier.size(15.dp)
                        )
                    }
                }
                
                // With nickname "Sam" and friendName "Samuel" this adds "Name: Samuel". A blank
                // nickname, or one equal to friendName, adds no line.
                if (friend.nickname.isNotBlank() && friend.nickname != friend.friendName) {
                    Text(
                        text = "Name: ${friend.friendName}",
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = RonovaTextSecondary
                        )
                    )
                }
                
                // The blocked label takes the theme's error color rather than a fixed color.
                if (friend.isBlocked) {
                    Text(
                        text = "Blocked",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Details icon button
            IconButton(onClick = { onNavigateToFriendProfile(friend) }) {
                // Tapping passes the whole FriendRecord, not just an id, to
                // onNavigateToFriendProfile.
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = "View Details",
                    tint = accentColor,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }

}
