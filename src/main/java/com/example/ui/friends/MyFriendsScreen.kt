// My Friends: every friend with filter and sort chips, incoming requests, and unblock / delete with confirmation.
package com.example.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.FriendRecord
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.AppModalSheet
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.util.Presence

import kotlinx.coroutines.launch

/**
 * Filters, then sorts, the given friends on each recomposition, using the chip states and live
 * presence, and draws them under the incoming requests. A long press offers Unblock (only for
 * blocked friends) and Delete, and each leads to its own confirmation sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyFriendsScreen(
    userProfile: UserProfile?,
    premiumFriendsList: List<FriendRecord>,
    incomingRequests: List<FriendRequest>,
    userRepository: UserRepository,
    onBack: () -> Unit,
    onMessage: (String, String, String) -> Unit,
    onViewProfile: (FriendRecord) -> Unit,
    onNavigateNotifications: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current
    // Presence is looked up by friendId in the filter and the sort below.
    val presence = rememberFriendsPresence(premiumFriendsList, userRepository)
    // Both chip choices live in plain `remember`, so they return to the defaults when the screen
    // is recreated.
    var filter by remember { mutableStateOf(FriendsFilter.ALL) }
    var sort by remember { mutableStateOf(FriendsSort.NAME_A_TO_Z) }
    val processingRequestId = remember { mutableStateOf<String?>(null) }
    val selectedFriendForAction = remember { mutableStateOf<FriendRecord?>(null) }
    val friendToDelete = remember { mutableStateOf<FriendRecord?>(null) }
    val friendToUnblockConfirm = remember { mutableStateOf<FriendRecord?>(null) }

    // Each filter keeps one condition. Example: PINNED over three friends with one pinned shows
    // only that one.
    val filtered = premiumFriendsList.filter { friend ->
        when (filter) {
            FriendsFilter.ALL -> true
            // A friend with no presence entry counts as not online.
            FriendsFilter.ONLINE -> presence[friend.friendId] == Presence.Online
            FriendsFilter.PINNED -> friend.isPinned
            FriendsFilter.MUTED -> friend.isMuted
            FriendsFilter.BLOCKED -> friend.isBlocked
        }
    }
    val shownFriends = when (sort) {
        // Lowercased first, so "alice" sorts before "Bob" instead of after it.
        FriendsSort.NAME_A_TO_Z -> filtered.sortedBy { it.effectiveDisplayName.lowercase() }
        // Online friends first, then by last seen; hidden or unknown presence comes last.
        FriendsSort.RECENTLY_ACTIVE -> filtered.sortedByDescending { friend ->
            when (val p = presence[friend.friendId]) {
                // The largest possible value puts online friends first. Offline friends with no
                // last-seen time tie with unknown presence at 0, at the end.
                Presence.Online -> Long.MAX_VALUE
                is Presence.Offline -> p.lastSeen ?: 0L
                else -> 0L
            }
        }
        // Newest first by creation seconds. Records with no creation time sort last.
        FriendsSort.RECENTLY_ADDED -> filtered.sortedByDescending { it.createdAt?.seconds ?: 0L }
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = RonovaTextPrimary)
            }
            Text(
                "My Friends",
                style = MaterialTheme.typography.titleLarge.copy(color = RonovaTextPrimary, fontWeight = FontWeight.Bold),
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onNavigateNotifications) {
                Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = RonovaTextPrimary)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips follow the enum's declaration order.
            FriendsFilter.entries.forEach { option ->
                FilterChip(selected = filter == option, onClick = { filter = option }, label = { Text(filterLabel(option)) })
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FriendsSort.entries.forEach { option ->
                FilterChip(selected = sort == option, onClick = { sort = option }, label = { Text(sortLabel(option)) })
            }
        }
        // The weight gives the list the remaining height, so the snackbar host below it stays on
        // screen.
        LazyColumn(modifier = Modifier.weight(1f)) {
            friendRequestItems(incomingRequests, userProfile, processingRequestId, scope, userRepository, accentColor)
            // The count is taken after filtering, so it matches the rows shown.
            item { FriendsSectionTitle("Friends (${shownFriends.size})") }
            if (shownFriends.isEmpty()) {
                // Tells apart having no friends from a filter that matches none of them.
                item { FriendsEmptyText(if (premiumFriendsList.isEmpty()) "No friends yet" else "No friends match this filter") }
            }
            friendItems(shownFriends, accentColor, selectedFriendForAction, onViewProfile) { friend ->
                onMessage(friend.friendId, friend.effectiveDisplayName, friend.friendAvatar)
            }
        }
        // The host reads the shared snackbar state from the composition local.
        ThemedSnackbarHost(hostState = LocalSnackbarHostState.current)
    }

    // Long-press actions hand the friend over to their confirmation sheets.
    selectedFriendForAction.value?.let { friend ->
        AppModalSheet(onDismissRequest = { selectedFriendForAction.value = null }, title = friend.effectiveDisplayName) {
            // Unblock is offered only for blocked friends. This sheet has no pin or mute actions.
            if (friend.isBlocked) {
                FriendActionItem("Unblock", Icons.Default.Block, accentColor) {
                    friendToUnblockConfirm.value = friend
                    selectedFriendForAction.value = null
                }
            }
            FriendActionItem("Delete friend", Icons.Default.Delete, MaterialTheme.colorScheme.error) {
                friendToDelete.value = friend
                selectedFriendForAction.value = null
            }
        }
    }
    // The confirmation is drawn only while a friend is waiting to be unblocked, and
    // `UnblockFriendAction` is given the state that holds that friend.
    friendToUnblockConfirm.value?.let { friend ->
        AppModalSheet(
            onDismissRequest = { friendToUnblockConfirm.value = null },
            title = "Unblock ${friend.effectiveDisplayName}?",
            body = "They will be able to message you again.",
            primaryButtonText = "Unblock",
            onPrimaryClick = { scope.launch { UnblockFriendAction(userRepository, friend, friendToUnblockConfirm)() } },
            cancelButtonText = "Cancel"
        )
    }
    // Draws nothing unless a friend is waiting for delete confirmation.
    DeleteFriendSheet(friendToDelete, userRepository, scope)
}

/**
 * The exhaustive `when` means a new filter entry won't compile until it gets a label here.
 */
private fun filterLabel(filter: FriendsFilter): String = when (filter) {
    FriendsFilter.ALL -> "All"
    FriendsFilter.ONLINE -> "Online"
    FriendsFilter.PINNED -> "Pinned"
    FriendsFilter.MUTED -> "Muted"
    FriendsFilter.BLOCKED -> "Blocked"
}

/**
 * The exhaustive `when` means a new sort entry won't compile until it gets a label here.
 */
private fun sortLabel(sort: FriendsSort): String = when (sort) {
    FriendsSort.NAME_A_TO_Z -> "Name A-Z"
    FriendsSort.RECENTLY_ACTIVE -> "Recently active"
    FriendsSort.RECENTLY_ADDED -> "Recently added"
}
