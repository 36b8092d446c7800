// Active tab (page 2): friends with their live presence, online ones first; a tap opens the chat.
package com.example.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.data.repository.observeBlockedStatus
import com.example.ui.components.UserAvatar
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaOnline
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary
import com.example.ui.util.Presence
import com.example.ui.util.lastSeenText

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Reads each friend's presence from the map kept by rememberFriendsPresence, recomposing when that
 * map changes. Friends are filtered by effectiveDisplayName against the trimmed query, then active
 * ones are sorted first. Tapping a row calls onOpenChat with friendId, effectiveDisplayName and
 * friendAvatar. The person icon calls onViewFriendProfile instead.
 */
@Composable
fun ActiveFriendsScreen(
    friends: List<FriendRecord>,
    userRepository: UserRepository,
    isOnline: Boolean,
    searchQuery: String,
    onOpenChat: (String, String, String) -> Unit,
    onViewFriendProfile: (FriendRecord) -> Unit
) {
    val accentColor = LocalAccentColor.current
    val presence = rememberFriendsPresence(friends, userRepository)
    // now is read once per composition, so last-seen texts only change when something recomposes
    // the screen.
    val now = System.currentTimeMillis()
    // An empty query after trimming matches every friend, since contains("") is true.
    val query = searchQuery.trim()
    // While this device is offline, no presence is trusted as online.
    fun isActive(friend: FriendRecord) = isOnline && presence[friend.friendId] == Presence.Online
    // Descending on a Boolean puts true first. The sort is stable, so the incoming order holds
    // within the active and inactive groups.
    val shownFriends = friends.filter { it.effectiveDisplayName.contains(query, ignoreCase = true) }
        .sortedByDescending { isActive(it) }

    LazyColumn(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // An empty friends list gives "No friends yet". Otherwise the query filtered every friend
        // out.
        if (shownFriends.isEmpty()) {
            item { FriendsEmptyText(if (friends.isEmpty()) "No friends yet" else "No matching friends") }
        }
        // Keying by friendId keeps each row's state when sorting moves it. friendIds must be
        // unique, since LazyColumn rejects duplicate keys.
        items(shownFriends, key = { it.friendId }) { friend ->
            val active = isActive(friend)
            ListItem(
                headlineContent = {
                    Text(friend.effectiveDisplayName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = RonovaTextPrimary)
                },
                supportingContent = {
                    Text(presenceText(presence[friend.friendId], now), style = MaterialTheme.typography.bodySmall, color = if (active) RonovaOnline else RonovaTextSecondary)
                },
                leadingContent = {
                    UserAvatar(avatarUrl = friend.friendAvatar, displayName = friend.friendName, size = 45.dp, showStatus = active)
                },
                trailingContent = {
                    IconButton(onClick = { onViewFriendProfile(friend) }) {
                        Icon(Icons.Default.Person, contentDescription = "View Profile", tint = accentColor)
                    }
                },
                modifier = Modifier.clickable { onOpenChat(friend.friendId, friend.effectiveDisplayName, friend.friendAvatar) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }
    }
}

/**
 * Presence of each friend by friendId. A friend's presence is observed and kept only while neither
 * side blocks the other; a new block status cancels the observer started for the previous one.
 */
@Composable
internal fun rememberFriendsPresence(friends: List<FriendRecord>, userRepository: UserRepository): Map<String, Presence> {
    // One map is shared by all friends. It is replaced rather than mutated on each change, so
    // readers of presenceMap.value recompose.
    val presenceMap = remember { mutableStateOf<Map<String, Presence>>(emptyMap()) }
    friends.forEach { friend ->
        key(friend.friendId) {
            LaunchedEffect(friend) {
                userRepository.observeBlockedStatus(friend.userId, friend.friendId).collectLatest { status ->
                    // The presence seen before a block is dropped, not left showing.
                    presenceMap.value = presenceMap.value - friend.friendId
                    // coroutineScope suspends until every coroutine launched in this scope ends.
                    // That keeps them inside the collectLatest block, which cancels them all
                    // together.
                    coroutineScope { BlockStatusHandler(friend, this, presenceMap)(status) }
                }
            }
        }
    }
    return presenceMap.value
}

/**
 * A friend with no map entry is shown through lastSeenText with no timestamp. Offline passes its
 * own lastSeen.
 */
internal fun presenceText(presence: Presence?, nowMs: Long): String = when (presence) {
    Presence.Online -> "Online"
    Presence.Hidden -> "Hidden"
    is Presence.Offline -> lastSeenText(nowMs, presence.lastSeen)
    null -> lastSeenText(nowMs, null)
}
