/*
 * Hosts the signed-in part of the app. It builds the repositories and a connectivity observer,
 * then uses keyed effects to collect the profile, friends, incoming requests and chat rooms into
 * state holders that survive recomposition. Further effects react to that state: they sync
 * notification sounds, restart presence when the online-status setting changes, feed a
 * connection-alert manager, and raise message notifications by comparing each room's last message
 * with the previous snapshot. Everything is rendered through AuthenticatedSessionContent inside a
 * theme built from the profile's accent colour and theme mode, and the content receives the
 * mutable holders themselves so it can change them.
 */
package com.example.ui

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import com.example.data.model.ChatRoom
import com.example.data.model.FriendRecord
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserRepository
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.parseHexColor
import com.example.ui.util.ConnectionAlerts
import com.example.ui.util.ConnectivityObserver
import com.example.ui.util.NotificationSoundManager
import com.example.ui.util.PresenceManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Signed-in session: observes the user's profile, friends, friend requests and chats,
 * runs presence and connection alerts, and shows the content in the user's theme.
 */
@Composable
fun AuthenticatedSession(
            userId: String,
            snackbarHostState: SnackbarHostState,
            onSignOut: () -> Unit
) {
            val context = LocalContext.current
            val coroutineScope = rememberCoroutineScope()

            // Kept in remember with no key, so one instance of each repository and of the observer
            // lives as long as this composable stays in the composition, whatever happens during
            // recomposition.
            val userRepository = remember { UserRepository(context) }
            val chatRepository = remember { ChatRepository(context) }
            val connectivityObserver = remember { ConnectivityObserver(context) }
            // The initial value comes from a direct check, so the first frame already reflects the
            // current network state rather than a fixed guess before the flow emits.
            val isOnline = connectivityObserver.isOnline.collectAsState(initial = connectivityObserver.checkIsOnlineNow())

            // Real-time data streams
            val userProfile = remember { mutableStateOf<UserProfile?>(null) }
            // Starts true and turns false on the first profile emission, even when that emission
            // is a null profile.
            val isCheckingProfile = remember { mutableStateOf(true) }
            val friendsList = remember { mutableStateOf<List<FriendRecord>>(emptyList()) }
            val incomingRequests = remember { mutableStateOf<List<FriendRequest>>(emptyList()) }
            val chatRooms = remember { mutableStateOf<List<ChatRoom>>(emptyList()) }
            // The pager has 3 pages: chats, friends and active friends.
            val pagerState = rememberPagerState(pageCount = { authenticatedSessionPageCount() })
            val activeChat = remember { mutableStateOf<ActiveChat?>(null) }
            val showProfileScreen = remember { mutableStateOf(false) }
            val showSettingsScreen = remember { mutableStateOf(false) }
            val showNotificationsScreen = remember { mutableStateOf(false) }
            val showBlockListScreen = remember { mutableStateOf(false) }
            val showReportListScreen = remember { mutableStateOf(false) }
            val showMyFriendsScreen = remember { mutableStateOf(false) }
            val selectedFriendProfileRecord = remember { mutableStateOf<FriendRecord?>(null) }
            val headerSearchQuery = remember { mutableStateOf("") }
            val isHeaderSearchActive = remember { mutableStateOf(false) }
            val isProfileMenuExpanded = remember { mutableStateOf(false) }

            // Open the chat named in the activity's intent extras, then clear those extras
            val activity = context as? android.app.Activity
            val currentIntent = activity?.intent
            // Keyed on the intent object, so this runs again only when the activity is given a
            // different intent. The chat opens only when both the id and the name extras are
            // non-empty, and removing the extras afterwards stops a later run from opening the
            // same chat again.
            LaunchedEffect(currentIntent) {
                        val open_chat_id = activity?.intent?.getStringExtra("recipient_id")
                        val open_chat_name = activity?.intent?.getStringExtra("recipient_name")
                        if (!open_chat_id.isNullOrEmpty() && !open_chat_name.isNullOrEmpty()) {
                                    activeChat.value = ActiveChat(open_chat_id, open_chat_name, null)
                                    activity?.intent?.removeExtra("open_chat_id")
                                    activity?.intent?.removeExtra("recipient_id")
                                    activity?.intent?.removeExtra("recipient_name")
                        }
            }

            // collectLatest, together with the userId key, cancels the previous collection when
            // the user changes, so updates for an old user never overwrite the new user's state.
            LaunchedEffect(userId) {
                        userRepository.observeUserProfile(userId).collectLatest { profile ->
                                    userProfile.value = profile
                                    isCheckingProfile.value = false
                        }
            }

            LaunchedEffect(userId) {
                        userRepository.observeFriends(userId).collectLatest { list ->
                                    friendsList.value = list
                        }
            }

            // Runs again on every new profile value, including the initial null, so notification
            // sound settings follow the latest profile.
            LaunchedEffect(userProfile.value) {
                        NotificationSoundManager.syncFromProfile(context, userProfile.value)
            }

            // These holders persist across request emissions and are passed as holders, so
            // handleIncomingRequests can read and update them between one emission and the next.
            val hasInitializedRequests = remember { mutableStateOf(false) }
            val previousRequestIds = remember { mutableStateOf<Set<String>>(emptySet()) }

            LaunchedEffect(userId) {
                        userRepository.observeIncomingRequests(userId).collectLatest { requests ->
                                    handleIncomingRequests(requests, coroutineScope, incomingRequests, hasInitializedRequests, previousRequestIds, userId, userRepository, context)
                        }
            }

            // Keyed on the setting as well as the user, so presence restarts when the setting
            // changes. Before the profile loads the key is null and presence starts with true. If
            // the loaded profile then has true, the key still changes from null to true and
            // startPresence runs a second time.
            LaunchedEffect(userId, userProfile.value?.showOnlineStatus) {
                        PresenceManager.startPresence(userId, userProfile.value?.showOnlineStatus ?: true, coroutineScope)
            }

        // The DisposableEffect block has to return a DisposableEffectResult, and the helper
        // supplies it. It runs again whenever userId changes.
        DisposableEffect(userId) {
            authenticatedSessionDisposeEffect(userId, this)
        }

            // Re-reads the alerts setting from the profile every 2 seconds
            val connectionAlertsManager = remember(context) {
                        // The holder is read inside the loop, not captured once. Because of that,
                        // the flow picks up profile changes even though this remember is keyed
                        // only on context. A missing profile counts as alerts enabled.
                        ConnectionAlerts(
                                    ctx = context,
                                    scope = coroutineScope,
                                    isOnline = connectivityObserver.isOnline,
                                    alertsEnabled = flow {
                                                while (true) {
                                                            emit(userProfile.value?.connectionAlerts ?: true)
                                                            delay(2000)
                                                }
                                    }
                        )
            }

            // With a Unit key this runs once while the composable stays composed, calling
            // onAppStarted before start.
            LaunchedEffect(Unit) {
                        connectionAlertsManager.onAppStarted()
                        connectionAlertsManager.start()
            }

            LaunchedEffect(userId) {
                        chatRepository.observeUserChats(userId).collectLatest { rooms ->
                                    chatRooms.value = rooms
                        }
            }

            // Notify about new incoming messages outside the open chat
            val previousLastMessageMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
            // On the first non-empty list the snapshot map is still empty, so prevMsg is null for
            // every room and nothing is announced; that list only seeds the map. For example, if
            // room "a" held "hi" and now holds "yo" from a sender who is not the user and not in
            // the open chat, a notification follows. A room that appears for the first time has no
            // entry and stays silent until its next change.
            LaunchedEffect(chatRooms.value) {
                        if (chatRooms.value.isNotEmpty()) {
                                    chatRooms.value.forEach { room ->
                                                val prevMsg = previousLastMessageMap.value[room.id]
                                                if (prevMsg != null && prevMsg != room.lastMessage && room.lastMessageSenderId != userId) {
                                                            if (room.lastMessage.isNotEmpty()) {
                                                                        if (activeChat.value?.friendId != room.lastMessageSenderId) {
                                                                                    // A sender missing from the friends list gives null
                                                                                    // settings. The != true checks let that case
                                                                                    // through, so messages from non-friends still
                                                                                    // notify.
                                                                                    val friendSettings = friendsList.value.find { it.friendId == room.lastMessageSenderId }
                                                                                    if (friendSettings?.isMuted != true && friendSettings?.isBlocked != true) {
                                                                                                // Launched in the composition scope rather than the
                                                                                                // effect's scope, so a newer rooms list that
                                                                                                // restarts this effect does not cancel a
                                                                                                // notification already under way.
                                                                                                coroutineScope.launch {
                                                                                                            notifyIncomingMessage(userRepository, userId, room, friendSettings, context, userProfile)
                                                                                                }
                                                                                    }
                                                                        }
                                                            }
                                                }
                                    }
                                    // The snapshot is replaced only when the list is non-empty. An
                                    // empty emission therefore keeps the old snapshot, and when
                                    // the rooms come back, changes are compared against it.
                                    previousLastMessageMap.value = chatRooms.value.associate { it.id to it.lastMessage }
                        }
            }

            // Falls back to the default hex colour when there is no profile or no accent colour
            // set.
            val dynamicAccent = parseHexColor(
                        userProfile.value?.accentColor ?: "#F79300"
            )

            // Without a profile the theme mode is "system", so the theme is usable before the
            // profile loads.
            MyApplicationTheme(
                        accentColor = dynamicAccent,
                        themeMode = userProfile.value?.themeMode ?: "system"
            ) {
                        // The state holders are passed by reference so the content can write them.
                        // Named arguments give each value to its own parameter.
                        AuthenticatedSessionContent(
                                    userRepository = userRepository,
                                    userId = userId,
                                    chatRepository = chatRepository,
                                    coroutineScope = coroutineScope,
                                    pagerState = pagerState,
                                    onSignOut = onSignOut,
                                    isCheckingProfileState = isCheckingProfile,
                                    dynamicAccentColor = dynamicAccent,
                                    profileState = userProfile,
                                    selectedFriendProfileRecordState = selectedFriendProfileRecord,
                                    activeChatState = activeChat,
                                    showReportListState = showReportListScreen,
                                    showBlockListState = showBlockListScreen,
                                    showNotificationsState = showNotificationsScreen,
                                    incomingRequestsState = incomingRequests,
                                    showSettingsState = showSettingsScreen,
                                    friendsState = friendsList,
                                    showProfileState = showProfileScreen,
                                    showMyFriendsState = showMyFriendsScreen,
                                    isOnline = authenticatedSessionIsOnline(isOnline),
                                    isHeaderSearchActiveState = isHeaderSearchActive,
                                    headerSearchQueryState = headerSearchQuery,
                                    isProfileMenuExpandedState = isProfileMenuExpanded,
                                    snackbarHostState = snackbarHostState,
                                    chatRoomsState = chatRooms
                        )
            }
}
