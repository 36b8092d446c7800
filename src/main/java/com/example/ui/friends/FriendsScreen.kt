// Friends tab (page 1): incoming requests, the user search with one button per relation, and the friends list.
package com.example.ui.friends

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.FriendRecord
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.Relation
import com.example.data.repository.UserRepository
import com.example.ui.components.AppModalSheet
import com.example.ui.components.AppSnackbarController
import com.example.ui.components.UserAvatar
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary
import com.example.ui.util.toUserMessage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws one lazy list with three parts: incoming requests, a search section shown only while the
 * trimmed query is not blank, and the filtered friends list. Every change of `searchQuery` starts
 * a new search. Each result's trailing control depends on `relationOf`. A long press on a friend
 * opens an actions sheet, and choosing Delete hands the friend over to `DeleteFriendSheet`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(
    currentUser: UserProfile?,
    friends: List<FriendRecord>,
    incomingRequests: List<FriendRequest>,
    userRepository: UserRepository,
    searchQuery: String,
    onOpenChat: (String, String, String) -> Unit,
    onViewFriendProfile: (FriendRecord) -> Unit
) {
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current
    // With no signed-in profile, `me` is empty, and the outgoing and blocked flows below are built
    // for that value.
    val me = currentUser?.effectiveUserId.orEmpty()
    // The trimmed query only decides whether the search section shows and filters the friends
    // list. The search itself receives the untrimmed `searchQuery`. Example: "  " hides the
    // section, yet a search still runs for "  ".
    val query = searchQuery.trim()

    // Holds the id of the request whose accept or reject is running, so only that row is drawn as
    // busy.
    val processingRequestId = remember { mutableStateOf<String?>(null) }
    // Same idea for a sent friend request, keyed by the found user's id.
    val processingUserId = remember { mutableStateOf<String?>(null) }
    // Results persist across queries. A failed search leaves the previous list in place.
    val addFriendResults = remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    val isSearchingAdd = remember { mutableStateOf(false) }
    // A non-null value opens the long-press actions sheet for that friend.
    val selectedFriendForAction = remember { mutableStateOf<FriendRecord?>(null) }
    // A non-null value makes `DeleteFriendSheet` ask for confirmation.
    val friendToDelete = remember { mutableStateOf<FriendRecord?>(null) }
    // `remember(me)` rebuilds both flows when the user id changes. Until their first emission,
    // both lists are empty, so results can briefly show `Relation.None`.
    val outgoingRequests by remember(me) { userRepository.observeOutgoingRequests(me) }.collectAsState(initial = emptyList())
    val blockedUsers by remember(me) { userRepository.observeBlockedUsers(me) }.collectAsState(initial = emptyList())

    // A new query cancels the search still running for the previous one.
    LaunchedEffect(searchQuery) {
        // The spinner is turned on before the search starts. The same state is handed to
        // `SearchUsersAction`.
        isSearchingAdd.value = true
        try {
            // Builds the action object and invokes it straight away. It writes into the results
            // and spinner states it was given.
            SearchUsersAction(userRepository, searchQuery, addFriendResults, isSearchingAdd)()
        } catch (e: CancellationException) {
            // Cancellation from a newer query or from leaving the screen is passed on rather than
            // shown as an error.
            throw e
        } catch (e: Exception) {
            // A failed search ends the spinner and says why; the previous results stay.
            isSearchingAdd.value = false
            AppSnackbarController.show(e.toUserMessage())
        }
    }

    // Pinned friends first; the header query filters by the shown name.
    val shownFriends = friends.filter { it.effectiveDisplayName.contains(query, ignoreCase = true) }
        .sortedByDescending { it.isPinned }

    LazyColumn(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Requests always come first, whatever the query.
        friendRequestItems(incomingRequests, currentUser, processingRequestId, scope, userRepository, accentColor)

        if (query.isNotBlank()) {
            item { FriendsSectionTitle("Add friend") }
            // Exactly one of three states is shown: the spinner while searching, the empty text
            // when no results came back, or the result rows.
            if (isSearchingAdd.value) {
                item { CircularProgressIndicator(modifier = Modifier.padding(16.dp).size(24.dp), color = accentColor, strokeWidth = 2.dp) }
            } else if (addFriendResults.value.isEmpty()) {
                item { FriendsEmptyText("No users found") }
            } else {
                // These items have no key, so rows are identified by their position.
                items(addFriendResults.value) { user ->
                    val uid = user.effectiveUserId
                    Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(avatarUrl = user.effectivePhotoUrl.ifBlank { null }, displayName = user.displayName, size = 46.dp)
                        Spacer(modifier = Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(user.displayName, style = MaterialTheme.typography.titleSmall.copy(color = RonovaTextPrimary, fontWeight = FontWeight.Bold))
                            Text(user.effectiveFriendId, style = MaterialTheme.typography.bodySmall.copy(color = RonovaTextSecondary))
                        }
                        // The relation is recomputed on every recomposition from the four observed
                        // lists, so a button changes as soon as any of those lists emits.
                        when (relationOf(uid, friends, incomingRequests, outgoingRequests, blockedUsers)) {
                            Relation.None -> {
                                // Only the result whose uid matches the running request shows
                                // progress. Other rows stay clickable.
                                val isProcessing = processingUserId.value == uid
                                // The click handler is an object built from this composition's
                                // values, including `isProcessing`.
                                Button(
                                    onClick = SendFriendRequestAction(isProcessing, uid, scope, processingUserId, currentUser, userRepository, user),
                                    colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                                ) { AddFriendButtonContent(isProcessing)(this) }
                            }
                            Relation.Friends -> Button(
                                onClick = OpenChatAction(onOpenChat, user),
                                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                            ) { Text("Message", color = Color.White, fontWeight = FontWeight.Bold) }
                            // Unblocks by uid directly, with no confirmation and no friend record.
                            Relation.BlockedByMe -> OutlinedButton(onClick = UnblockUserAction(scope, userRepository, uid)) {
                                Text("Unblock", color = MaterialTheme.colorScheme.error)
                            }
                            // The pending states are plain labels with no action.
                            Relation.RequestSent -> Text("Request sent", style = MaterialTheme.typography.labelMedium.copy(color = RonovaTextSecondary))
                            Relation.RequestReceived -> Text("Request received", style = MaterialTheme.typography.labelMedium.copy(color = RonovaTextSecondary))
                        }
                    }
                }
            }
        }

        // The Friends heading is always shown, even while searching.
        item { FriendsSectionTitle("Friends") }
        if (shownFriends.isEmpty()) {
            // Tells apart an empty list from a query that matches nothing. Example: three friends
            // and the query "zz" shows "No matching friends".
            item { FriendsEmptyText(if (friends.isEmpty()) "No friends yet" else "No matching friends") }
        }
        // A tap opens the chat with the friend's id, shown name and avatar.
        friendItems(shownFriends, accentColor, selectedFriendForAction, onViewFriendProfile) { friend ->
            onOpenChat(friend.friendId, friend.effectiveDisplayName, friend.friendAvatar)
        }
    }

    // Long-press actions. Each toggle clears the selection itself once the write returns.
    selectedFriendForAction.value?.let { friend ->
        AppModalSheet(onDismissRequest = { selectedFriendForAction.value = null }, title = friend.effectiveDisplayName) {
            // The selection state is handed to the toggle, which clears it itself, so the sheet
            // stays open while the write runs.
            FriendActionItem(if (friend.isPinned) "Unpin from top" else "Pin to top", Icons.Default.PushPin, accentColor) {
                scope.launch { toggleFriendPinned(friend, userRepository, selectedFriendForAction) }
            }
            FriendActionItem(if (friend.isBlocked) "Unblock" else "Block", Icons.Default.Block, MaterialTheme.colorScheme.error) {
                scope.launch { toggleFriendBlocked(friend, userRepository, selectedFriendForAction) }
            }
            // Moves the friend to the delete confirmation and closes this sheet, so only one sheet
            // shows at a time.
            FriendActionItem("Delete friend", Icons.Default.Delete, MaterialTheme.colorScheme.error) {
                friendToDelete.value = friend
                selectedFriendForAction.value = null
            }
        }
    }
    // Draws nothing while `friendToDelete` is null.
    DeleteFriendSheet(friendToDelete, userRepository, scope)
}

/** What the signed-in user is to a found user, from the lists the screen already observes. */
private fun relationOf(
    uid: String,
    friends: List<FriendRecord>,
    incomingRequests: List<FriendRequest>,
    outgoingRequests: List<FriendRequest>,
    blockedUsers: List<FriendRecord>
): Relation = when {
    // Checked in order, and the first match wins. A uid that is both blocked and a friend counts
    // as BlockedByMe.
    blockedUsers.any { it.friendId == uid } -> Relation.BlockedByMe
    friends.any { it.friendId == uid } -> Relation.Friends
    // A user with both an incoming and an outgoing request counts as RequestReceived.
    incomingRequests.any { it.getEffectiveSenderId() == uid } -> Relation.RequestReceived
    outgoingRequests.any { it.getEffectiveReceiverId() == uid } -> Relation.RequestSent
    else -> Relation.None
}

/** The incoming requests with accept and reject; shown only once the user's profile is loaded. */
internal fun LazyListScope.friendRequestItems(
    incomingRequests: List<FriendRequest>,
    currentProfile: UserProfile?,
    processingRequestId: MutableState<String?>,
    coroutineScope: CoroutineScope,
    userRepository: UserRepository,
    accentColor: Color
) {
    // Adds no items at all, heading included, when there is no profile or no request.
    if (currentProfile == null || incomingRequests.isEmpty()) return
    item { FriendsSectionTitle("Friend requests") }
    items(incomingRequests) { req ->
        Column {
            // Each row's busy flag compares its request id with the one being processed.
            FriendRequestRowContent(
                req,
                processingRequestId.value == req.effectiveRequestId,
                coroutineScope,
                currentProfile,
                userRepository,
                accentColor,
                processingRequestId
            )
        }
    }
}

/** Friend rows: a tap runs [onClick], a long press selects the friend for the actions sheet. */
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.friendItems(
    friends: List<FriendRecord>,
    accentColor: Color,
    selectedFriendForAction: MutableState<FriendRecord?>,
    onViewProfile: (FriendRecord) -> Unit,
    onClick: (FriendRecord) -> Unit
) {
    // Rows are keyed by friendId, so they keep their identity when pinning reorders the list. Lazy
    // lists reject duplicate keys, so friendIds must be unique.
    items(friends, key = { it.friendId }) { friend ->
        Column(
            modifier = Modifier.combinedClickable(
                onClick = { onClick(friend) },
                onLongClick = { selectedFriendForAction.value = friend }
            )
        ) {
            // `FriendRowContent` returns a lambda with a receiver, which is applied here to this
            // Column's scope.
            FriendRowContent(friend, onViewProfile, accentColor)(this)
        }
    }
}

/** Asks before deleting [friendToDelete]; DeleteFriendAction clears it once the friend is gone. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeleteFriendSheet(
    friendToDelete: MutableState<FriendRecord?>,
    userRepository: UserRepository,
    scope: CoroutineScope
) {
    // Returns early, and so draws no sheet, while nothing is selected for deletion.
    val friend = friendToDelete.value ?: return
    // Dismissing clears the selection. The Delete button launches `DeleteFriendAction` with the
    // same state.
    AppModalSheet(
        onDismissRequest = { friendToDelete.value = null },
        title = "Delete Friend?",
        body = "Are you sure you want to remove ${friend.effectiveDisplayName} from your friend list?",
        primaryButtonText = "Delete",
        primaryButtonDanger = true,
        onPrimaryClick = { scope.launch { DeleteFriendAction(userRepository, friend, friendToDelete)() } },
        cancelButtonText = "Cancel"
    )
}

/**
 * One clickable row for the action sheets, with a transparent background so it takes on the
 * sheet's colour. The icon has no content description because the text already labels the row.
 */
@Composable
internal fun FriendActionItem(text: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(text = text, color = RonovaTextPrimary) },
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { Icon(imageVector = icon, contentDescription = null, tint = tint) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/**
 * Section heading, padded to line up with the list rows.
 */
@Composable
internal fun FriendsSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge.copy(color = RonovaTextSecondary, fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp)
    )
}

/**
 * Placeholder text for empty sections.
 */
@Composable
internal fun FriendsEmptyText(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium.copy(color = RonovaTextSecondary),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
    )
}
