/*
 * Renders the chat list, where each friend that is not blocked is paired with the chat room whose
 * id chatRepository.getChatId derives from the current user and that friend. The pairs are
 * filtered by the trimmed search query and sorted with pinned friends first, then by newest
 * message, then by name. Tapping a row calls onNavigateToChat. A long press stores the friend in
 * selectedFriendForAction, which both highlights the row and opens a context sheet. Pin, mute and
 * block run userRepository helpers in a coroutine. Rename and delete pass the friend through
 * activeTargetFriend and a flag that opens a second sheet; each clears the selection in the same
 * click that sets its flag.
 */
package com.example.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import com.example.data.model.ChatRoom
import com.example.data.model.FriendRecord
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserRepository
import com.example.ui.components.AppModalSheet
import com.example.ui.components.UserAvatar
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary
import com.example.ui.theme.noRippleClickable
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    currentUserId: String,
    friends: List<FriendRecord>,
    chatRooms: List<ChatRoom>,
    chatRepository: ChatRepository,
    userRepository: UserRepository,
    externalSearchQuery: String = "",
    onNavigateToChat: (String, String, String) -> Unit,
    onNavigateToFriendProfile: (FriendRecord) -> Unit = {}
) {
    // Tied to this composable's lifetime, so each sheet action runs its helper call in a coroutine
    // here and closes its sheet only after that call returns.
    val scope = rememberCoroutineScope()

    // Read once per composition and reused for the icon tints, the pin marker, the text field
    // focus colors and the Save button.
    val accentColor = LocalAccentColor.current

    // Whitespace around the query is dropped before matching, so "  bob " filters the same as
    // "bob". A query of only spaces becomes blank and shows every friend that is not blocked.
    val localSearchQuery = externalSearchQuery.trim()

    // Context sheet state
    var selectedFriendForAction by remember { mutableStateOf<FriendRecord?>(null) }
    // Holds the friend for the rename or delete sheet after the context sheet has cleared
    // selectedFriendForAction; both follow-up sheets read this one field.
    var activeTargetFriend by remember { mutableStateOf<FriendRecord?>(null) }
    // Open flag for the rename sheet. It is shown only while this flag is true and
    // activeTargetFriend is non-null.
    var showRenameSheet by remember { mutableStateOf(false) }
    var showDeleteFriendSheet by remember { mutableStateOf(false) }
    // Seeded from the friend's current nickname when Edit nickname is chosen, then edited in place
    // by the text field.
    var newNicknameInput by remember { mutableStateOf("") }

    // Pipeline matching active chatrooms with friends
    val activeFriendChats = remember(friends, chatRooms, localSearchQuery) {
        // Recomputed only when friends, chatRooms or the trimmed query change. At first every
        // friend is kept, paired with the room whose id equals getChatId(currentUserId, friendId),
        // or with null when no such room is in chatRooms, so friends without messages still
        // appear.
        friends.map { friend ->
            val expectedChatId = chatRepository.getChatId(currentUserId, friend.friendId)
            // A linear search for each friend, so pairing costs friends times chatRooms
            // comparisons.
            val room = chatRooms.find { it.id == expectedChatId }
            friend to room
        }.filter { (friend, room) ->
            if (friend.isBlocked) false
            else if (localSearchQuery.isBlank()) true
            else {
                // Blocked friends are always dropped, even with a blank query. Otherwise a friend
                // matches on display name or on the room's last message, both ignoring case. A
                // null room or null last message counts as no match on the message side.
                friend.effectiveDisplayName.contains(localSearchQuery, ignoreCase = true) ||
                        room?.lastMessage?.contains(localSearchQuery, ignoreCase = true) == true
            }
        }.sortedWith(compareByDescending<Pair<FriendRecord, ChatRoom?>> { it.first.isPinned }.thenByDescending {
            // Sort keys in order: pinned first (true sorts before false under descending), then
            // newest timestamp in whole seconds, then display name A to Z ignoring case. No room
            // or no timestamp counts as 0, so those friends fall below any friend with messages.
            // Example: unpinned Bob at 1000, Cara at 500, and Dan and Eve with no room give Bob,
            // Cara, Dan, Eve, and any pinned friend comes before all four. Two messages in the
            // same second tie and fall through to name order.
            it.second?.lastMessageTimestamp?.seconds ?: 0L
        }.thenBy { it.first.effectiveDisplayName.lowercase() })
    }

    // Fills the screen with either the empty-state message or the list, depending on whether the
    // filtered result has any rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The texts below pick their wording from the unfiltered friends list. With no friends at
        // all, the user is pointed to the Friends tab; otherwise the empty result is treated as a
        // search miss.
        if (activeFriendChats.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Decorative only, so it has no content description.
                    Icon(
                        imageVector = Icons.Default.ChatBubbleOutline,
                        contentDescription = null,
                        modifier = Modifier.size(60.dp),
                        tint = accentColor.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        if (friends.isEmpty()) "No conversations yet" else "No matching conversations",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = RonovaTextPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        if (friends.isEmpty()) "Add friends from the Friends tab to start chatting" else "Try a different search term.",
                        style = MaterialTheme.typography.bodyMedium.copy(color = RonovaTextSecondary)
                    )
                }
            }
        } else {
            // Horizontal padding is on the list itself, so the rounded row clip and the dividers
            // are inset by 16dp.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
            ) {
                // Rows are keyed by friendId, so Compose keeps each row's state with its friend
                // when the sort order changes. LazyColumn requires these keys to be unique, so two
                // records with the same friendId would fail here.
                items(activeFriendChats, key = { it.first.friendId }) { (friend, room) ->
                    ListItem(
                        headlineContent = {
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // The pin marker mirrors the first sort key, so marked friends are
                                // the ones at the top.
                                if (friend.isPinned) {
                                    Icon(
                                        imageVector = Icons.Default.PushPin,
                                        contentDescription = "Pinned",
                                        modifier = Modifier.size(14.dp),
                                        tint = accentColor
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                                // A friend whose room has a non-blank last message is drawn bold
                                // in the primary color. A friend with no room or an empty last
                                // message is drawn at medium weight in the secondary color.
                                Text(
                                    text = friend.effectiveDisplayName,
                                    fontWeight = if (room != null && !room.lastMessage.isNullOrBlank()) FontWeight.Bold else FontWeight.Medium,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = if (room != null && !room.lastMessage.isNullOrBlank()) RonovaTextPrimary else RonovaTextSecondary
                                )
                            }
                        },
                        supportingContent = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // Falls back to the placeholder when there is no room or the last
                                // message is null or blank, and dims the text to match.
                                Text(
                                    text = room?.lastMessage?.takeIf { it.isNotBlank() } ?: "No messages yet",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = if (room?.lastMessage?.isNotBlank() == true) Color.LightGray else Color.Gray.copy(
                                        alpha = 0.7f
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1f).padding(end = 8.dp)
                                )
                                // The time is shown only when a room exists and has a timestamp;
                                // formatWhatsAppChatTime does the formatting.
                                room?.let {
                                    if (it.lastMessageTimestamp != null) {
                                        Text(
                                            text = com.example.ui.chat.formatWhatsAppChatTime(it.lastMessageTimestamp),
                                            color = Color.Gray,
                                            style = MaterialTheme.typography.labelSmall,
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                        },
                        leadingContent = {
                            UserAvatar(
                                avatarUrl = friend.friendAvatar,
                                displayName = friend.effectiveDisplayName,
                                size = 45.dp
                            )
                        },
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .combinedClickable(
                                onClick = {
                                    onNavigateToChat(friend.friendId, friend.effectiveDisplayName, friend.friendAvatar)
                                },
                                onLongClick = {
                                    selectedFriendForAction = friend
                                }
                            ),
                        colors = ListItemDefaults.colors(
                            containerColor = if (selectedFriendForAction?.friendId == friend.friendId) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent
                        )
                    )
                    // Drawn after every row, including the last one.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                // Trailing space after the last row. This extra item has no key and is not part of
                // activeFriendChats.
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }

    // Context Menu Modal for Conversations
    selectedFriendForAction?.let { friend ->
        AppModalSheet(onDismissRequest = { selectedFriendForAction = null }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)) {
            // The sheet exists only while selectedFriendForAction is non-null. Dismissing it
            // clears that field, which also removes the row highlight set by the long press. Its
            // sheet state is remembered inside this block, so each new appearance starts with a
            // fresh state.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Tapping the header closes the sheet and opens the profile, the same as View
                // Profile below.
                Row(
                    modifier = Modifier
                        .noRippleClickable {
                            selectedFriendForAction = null
                            onNavigateToFriendProfile(friend)
                        }
                        .padding(bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar is built from friendName here, while the text beside it shows
                    // effectiveDisplayName.
                    UserAvatar(avatarUrl = friend.friendAvatar, displayName = friend.friendName, size = 46.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(
                            text = friend.effectiveDisplayName,
                            style = MaterialTheme.typography.titleMedium.copy(color = RonovaTextPrimary, fontWeight = FontWeight.Bold)
                        )
                        // With a nickname set, the real name is shown under it; a blank nickname
                        // shows the fixed label instead.
                        Text(
                            text = if (friend.nickname.isNotBlank()) "Real Name: ${friend.friendName}" else "Active Friend",
                            style = MaterialTheme.typography.bodySmall.copy(color = RonovaTextSecondary)
                        )
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                ListItem(
                    headlineContent = { Text(text = "Open Chat", color = RonovaTextPrimary) },
                    modifier = Modifier.clickable {
                        // These values come from the friend bound by let, so clearing the
                        // selection on the next line does not change what is passed to
                        // onNavigateToChat.
                        val friendId = friend.friendId
                        val friendName = friend.effectiveDisplayName
                        val friendAvatar = friend.friendAvatar
                        selectedFriendForAction = null
                        onNavigateToChat(friendId, friendName, friendAvatar)
                    },
                    leadingContent = { Icon(imageVector = Icons.Default.Chat, contentDescription = null, tint = accentColor) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )

                // Same close-then-navigate order as the header row.
                ListItem(
                    headlineContent = { Text(text = "View Profile", color = RonovaTextPrimary) },
                    modifier = Modifier.clickable {
                        selectedFriendForAction = null
                        onNavigateToFriendProfile(friend)
                    },
                    leadingContent = { Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = accentColor) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )

                // The label and icon flip with the current pin state; the outlined pin is shown
                // when the action will unpin.
                ListItem(
                    headlineContent = { Text(text = if (friend.isPinned) "Unpin from top" else "Pin to top", color = RonovaTextPrimary) },
                    modifier = Modifier.clickable {
                        // The selection is cleared only after toggleFriendPin returns, so the
                        // sheet stays open during the call and is not closed here if the call
                        // throws. Row order comes from friends, so a new pin state moves the row
                        // only once the friends passed in reflect it.
                        scope.launch {
                            toggleFriendPin(friend, userRepository)
                            selectedFriendForAction = null
                        }
                    },
                    leadingContent = { Icon(imageVector = if (friend.isPinned) Icons.Outlined.PushPin else Icons.Default.PushPin, contentDescription = null, tint = accentColor) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )

                // The label and icon show the action to take. A muted friend gets Unmute with the
                // Notifications icon, and an unmuted friend gets Mute with NotificationsOff.
                ListItem(
                    headlineContent = { Text(text = if (friend.isMuted) "Unmute notifications" else "Mute notifications", color = RonovaTextPrimary) },
                    modifier = Modifier.clickable {
                        // Same order as pin: the sheet closes only after toggleFriendMute returns.
                        scope.launch {
                            toggleFriendMute(friend, userRepository)
                            selectedFriendForAction = null
                        }
                    },
                    leadingContent = { Icon(imageVector = if (friend.isMuted) Icons.Default.Notifications else Icons.Default.NotificationsOff, contentDescription = null, tint = Color(0xFF6B7280)) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )

                ListItem(
                    headlineContent = { Text(text = "Edit nickname", color = RonovaTextPrimary) },
                    modifier = Modifier.clickable {
                        // The rename sheet reads activeTargetFriend, not the selection, because
                        // the selection is cleared here to close the context sheet. All four
                        // writes happen in one click, so the context sheet closes as the rename
                        // sheet opens.
                        activeTargetFriend = friend
                        newNicknameInput = friend.nickname
                        selectedFriendForAction = null
                        showRenameSheet = true
                    },
                    supportingContent = { Text(text = "Only visible to you", color = RonovaTextSecondary) },
                    leadingContent = { Icon(imageVector = Icons.Default.Edit, contentDescription = null, tint = accentColor) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )

                ListItem(
                    headlineContent = { Text(text = if (friend.isBlocked) "Unblock" else "Block Friend", color = MaterialTheme.colorScheme.error) },
                    modifier = Modifier.clickable {
                        // Same close-after-return order as pin and mute. Once the friends list
                        // marks this friend as blocked, the filter drops the row from the list.
                        scope.launch {
                            toggleFriendBlock(friend, userRepository)
                            selectedFriendForAction = null
                        }
                    },
                    leadingContent = { Icon(imageVector = Icons.Default.Block, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )

                ListItem(
                    headlineContent = { Text(text = "Delete Friend", color = MaterialTheme.colorScheme.error) },
                    modifier = Modifier.clickable {
                        // Hands the friend to the delete confirmation the same way Edit nickname
                        // does, without touching newNicknameInput.
                        activeTargetFriend = friend
                        selectedFriendForAction = null
                        showDeleteFriendSheet = true
                    },
                    leadingContent = { Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

    // Both conditions are needed: the flag says which sheet to show and activeTargetFriend
    // supplies the friend. The !! below relies on the null check just made.
    if (showRenameSheet && activeTargetFriend != null) {
        val friend = activeTargetFriend!!
        // Dismissing by swipe or outside tap clears both the flag and the target, the same as
        // Cancel.
        AppModalSheet(onDismissRequest = {
            showRenameSheet = false
            activeTargetFriend = null
        }) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                // The title uses the real name, not the nickname being edited.
                Text(text = "Rename ${friend.friendName}", style = MaterialTheme.typography.titleLarge.copy(color = RonovaTextPrimary, fontWeight = FontWeight.Bold))
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = "Set a custom nickname for your friend. Only visible to you.", style = MaterialTheme.typography.bodySmall.copy(color = RonovaTextSecondary))
                Spacer(modifier = Modifier.height(14.dp))
                // Single-line input; the friend's real name shows as the placeholder while the
                // field is empty.
                OutlinedTextField(
                    value = newNicknameInput,
                    onValueChange = { newNicknameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nickname") },
                    placeholder = { Text(text = friend.friendName) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = accentColor,
                        focusedLabelColor = accentColor
                    )
                )
                Spacer(modifier = Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // Cancel clears the same two fields as dismissing and leaves newNicknameInput
                    // as it is. The next Edit nickname seeds that input again.
                    TextButton(onClick = { showRenameSheet = false; activeTargetFriend = null }) { Text("Cancel", color = RonovaTextSecondary) }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                // newNicknameInput is passed as typed, without trimming, so blank
                                // or padded input reaches renameFriend unchanged. The sheet closes
                                // only after that call returns.
                                renameFriend(friend, newNicknameInput, userRepository)
                                showRenameSheet = false
                                activeTargetFriend = null
                            }
                        },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                    ) {
                        Text("Save", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

    // Same gate as the rename sheet, using its own flag over the shared activeTargetFriend.
    if (showDeleteFriendSheet && activeTargetFriend != null) {
        val friend = activeTargetFriend!!
        AppModalSheet(onDismissRequest = {
            showDeleteFriendSheet = false
            activeTargetFriend = null
        }) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                Text(text = "Delete Friend?", style = MaterialTheme.typography.titleLarge.copy(color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold))
                Spacer(modifier = Modifier.height(8.dp))
                // The prompt uses effectiveDisplayName, so the nickname is shown when one is set.
                Text(text = "Are you sure you want to remove ${friend.effectiveDisplayName} from your friend list?", style = MaterialTheme.typography.bodyMedium.copy(color = RonovaTextPrimary))
                Spacer(modifier = Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { showDeleteFriendSheet = false; activeTargetFriend = null }) { Text("Cancel", color = RonovaTextSecondary) }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The destructive confirm uses the theme error color, while Cancel stays a
                    // plain text button.
                    Button(
                        onClick = {
                            scope.launch {
                                // The sheet stays open until deleteFriend returns; a failure is
                                // shown in a snackbar.
                                deleteFriend(friend, userRepository)
                                // Both fields are reset together, so a later Edit nickname or
                                // Delete sets a fresh target before its sheet opens.
                                showDeleteFriendSheet = false
                                activeTargetFriend = null
                            }
                        },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) {
                        Text("Delete", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}
