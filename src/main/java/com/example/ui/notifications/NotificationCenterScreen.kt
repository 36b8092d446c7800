// Notification center: the user's notifications newest first, with search, mark-read, delete and friend-request actions.
package com.example.ui.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppNotification
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.ronovaTextPrimary
import com.example.ui.theme.ronovaTextSecondary
import kotlinx.coroutines.launch

/**
 * Draws the notification list and its actions. Notifications come from the repository flow into
 * local state, are filtered by the search text, and are shown as cards with a delete button beside
 * each. A friend-request notification whose request is found in incomingRequests gets accept and
 * decline controls from NotificationItemColumnContent. That composable shares processingRequestId
 * with this screen to mark a row as busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationCenterScreen(
    userId: String,
    userProfile: UserProfile?,
    incomingRequests: List<FriendRequest>,
    userRepository: UserRepository,
    onBack: () -> Unit,
    onTabNavigate: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current
    // Holds the latest list the repository flow emitted. It stays empty until the first emission,
    // so "No notifications" shows during loading too.
    val notifications = remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    val searchQuery = remember { mutableStateOf("") }
    // Holds the id of the request or notification whose accept or decline is running, or null when
    // nothing is running. It is handed down to NotificationItemColumnContent, which writes it.
    val processingRequestId = remember { mutableStateOf<String?>(null) }
    // Falls back to a profile that holds only userId, so the item content always receives a
    // non-null profile.
    val currentProfile = userProfile ?: UserProfile(uid = userId)

    // The repository already sorts newest first.
    LaunchedEffect(userId) {
        // LaunchedEffect is keyed on userId. A new userId cancels this collection and starts
        // another, and the updater writes each emitted list into notifications.
        val updater = NotificationListUpdater(notifications)
        // collect suspends for the life of the effect. It returns only when the flow completes or
        // the effect is cancelled.
        userRepository.observeNotifications(userId).collect { updater(it) }
    }

    // Trimming means stray spaces don't narrow the list, and a query of only spaces shows
    // everything. For example, " ann " matches a sender named "Anna" because each match ignores
    // case.
    val query = searchQuery.value.trim()
    // The filter runs again on every recomposition and keeps the repository's order. A
    // notification is shown if any of its three fields contains the query.
    val shown = if (query.isEmpty()) notifications.value else notifications.value.filter {
        it.title.contains(query, ignoreCase = true) ||
            it.message.contains(query, ignoreCase = true) ||
            it.senderName.contains(query, ignoreCase = true)
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = NotificationCenterSlots.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = ronovaTextPrimary)
                    }
                },
                actions = {
                    IconButton(onClick = onTabNavigate) {
                        Icon(Icons.Default.People, contentDescription = "Friends", tint = ronovaTextPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        snackbarHost = { ThemedSnackbarHost(hostState = LocalSnackbarHostState.current) }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Each keystroke updates searchQuery, which recomposes the screen and filters the list
            // again.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                placeholder = NotificationCenterSlots.searchPlaceholder,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            )
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                // Creates a MarkAllNotificationsReadAction and invokes it at once in the
                // composition's scope. If the screen leaves composition, the running call is
                // cancelled with that scope.
                TextButton(onClick = { scope.launch { MarkAllNotificationsReadAction(userRepository)() } }) {
                    Text("Mark all as read", color = accentColor)
                }
            }
            // The same empty message covers both an empty list and a search with no matches.
            if (shown.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No notifications", color = ronovaTextSecondary, fontSize = 14.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 8.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(shown) { notification ->
                        // Only a request that still stands gets the accept / decline row.
                        val matchingRequest = if (notification.type == "friend_request_received") {
                            // find returns the first request whose effectiveRequestId equals the
                            // notification's requestId. When no request matches, matchingRequest
                            // is null and the row has no request controls.
                            incomingRequests.find { it.effectiveRequestId == notification.requestId }
                        } else null
                        // Decline marks the busy state with the notification's id, accept with the request's.
                        val busyId = processingRequestId.value
                        // The null check on busyId comes first for a reason. Without it, an idle
                        // null state would equal a missing matchingRequest?.id, and every
                        // unmatched row would look busy. Example: with busyId "r1" and a request
                        // id of "r1", the row is processing; with busyId null, the row is never
                        // processing.
                        val isProcessing = busyId != null && (busyId == notification.id || busyId == matchingRequest?.id)
                        Row(verticalAlignment = Alignment.Top) {
                            Card(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(onClick = MarkNotificationReadOnClick(notification, scope, userRepository)),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                            ) {
                                NotificationItemColumnContent(
                                    notification = notification,
                                    matchingRequest = matchingRequest,
                                    scope = scope,
                                    repository = userRepository,
                                    isProcessing = isProcessing,
                                    currentProfile = currentProfile,
                                    accentColor = accentColor,
                                    processingRequestId = processingRequestId
                                )
                            }
                            // The delete button sits outside the clickable card, so deleting does
                            // not also trigger mark-read.
                            IconButton(
                                onClick = DeleteNotificationOnClick(scope, userRepository, notification),
                                content = NotificationCenterSlots.deleteIcon
                            )
                        }
                    }
                }
            }
        }
    }
}
