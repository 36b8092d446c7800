/*
 * Shows the signed-in session one screen at a time, chosen by an if-else chain over MutableState
 * values that the caller owns and passes in. Child screens get lambdas that write back into those
 * same states. Each write triggers recomposition, and the chain then picks another branch, so
 * navigation is only a matter of changing flags and records. When no overlay flag or record is
 * set, a Scaffold shows a header with search and a profile menu, a three-item bottom bar and the
 * tab pager. The pager shares pagerState, coroutineScope and the search states with that header. A
 * flag that an overlay leaves set stays true underneath it, so closing the overlay shows the next
 * true branch.
 */
package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AvTimer
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AvTimer
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.FriendRecord
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserRepository
import com.example.ui.chat.ChatConversationScreen
import com.example.ui.friends.FriendProfileScreen
import com.example.ui.friends.MyFriendsScreen
import com.example.ui.notifications.NotificationCenterScreen
import com.example.ui.profile.InitialProfileSetupScreen
import com.example.ui.profile.ProfileScreen
import com.example.ui.settings.BlockListScreen
import com.example.ui.settings.ReportListScreen
import com.example.ui.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the signed-in session: picks the screen to show from the navigation states
// and, when no overlay screen is open, builds the main scaffold with the tab pager.
@Composable
internal fun AuthenticatedSessionContent(
    profileState: MutableState<UserProfile?>,
    isCheckingProfileState: MutableState<Boolean>,
    friendsState: MutableState<List<FriendRecord>>,
    incomingRequestsState: MutableState<List<FriendRequest>>,
    activeChatState: MutableState<ActiveChat?>,
    showProfileState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    showBlockListState: MutableState<Boolean>,
    showReportListState: MutableState<Boolean>,
    showNotificationsState: MutableState<Boolean>,
    showMyFriendsState: MutableState<Boolean>,
    selectedFriendProfileRecordState: MutableState<FriendRecord?>,
    pagerState: PagerState,
    userRepository: UserRepository,
    userId: String,
    chatRepository: ChatRepository,
    chatRoomsState: MutableState<List<com.example.data.model.ChatRoom>>,
    onSignOut: () -> Unit,
    snackbarHostState: SnackbarHostState,
    dynamicAccentColor: Color,
    isOnline: Boolean,
    isHeaderSearchActiveState: MutableState<Boolean>,
    headerSearchQueryState: MutableState<String>,
    isProfileMenuExpandedState: MutableState<Boolean>,
    coroutineScope: CoroutineScope
) {
    // Branch order sets precedence: the first true condition is the only screen composed. Moving a
    // branch changes which overlay wins when several flags are set at once.
    if (isCheckingProfileState.value) {
        // The box fills the whole screen with the theme background and centres the spinner, so
        // nothing from another screen shows while the profile check runs.
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            // This spinner replaces everything, including the setup screen. A profile that is
            // still loading is never taken as missing.
            CircularProgressIndicator(color = dynamicAccentColor)
        }
    } else if (profileState.value == null) {
        // This branch stays until profileState becomes non-null. The callback here changes no
        // state.
        InitialProfileSetupScreen(
            userRepository = userRepository,
            onProfileSetupComplete = {}
        )
    } else if (selectedFriendProfileRecordState.value != null) {
        // While this branch is composed, a system back press clears the record, and the next
        // composition falls to the next true branch. For example, a profile opened from a chat
        // through onViewProfile leaves activeChatState set, and friend profile ranks above chat,
        // so back returns to that chat.
        BackHandler {
            // This is the same write as onBack below. Keep the two alike so that gesture back and
            // the on-screen back end in the same place.
            selectedFriendProfileRecordState.value = null
        }
        // The branch condition has just proved the record non-null, so the !! cannot throw.
        // Reading it once keeps one record for this composition.
        val friend = selectedFriendProfileRecordState.value!!
        // In onMessage the avatar is read through the !! before the record is cleared. If the two
        // writes were swapped, the read would find null and throw. The chat is set first, but it
        // only shows once the record is null, because friend profile ranks above chat.
        // onCreateRoom does nothing except close the profile.
        FriendProfileScreen(
            friend = friend,
            userRepository = userRepository,
            onBack = { selectedFriendProfileRecordState.value = null },
            onMessage = { fId, fName ->
                activeChatState.value = ActiveChat(
                    friendId = fId,
                    friendName = fName,
                    friendAvatar = selectedFriendProfileRecordState.value!!.friendAvatar
                )
                selectedFriendProfileRecordState.value = null
            },
            onCreateRoom = { selectedFriendProfileRecordState.value = null }
        )
    } else if (activeChatState.value != null) {
        // The only exit shown for the chat is onBack, which clears the flag. The pager page is
        // kept, so the same tab shows again afterwards.
        ChatConversationScreen(
            userId = userId,
            userProfile = profileState.value,
            friendId = activeChatState.value!!.friendId,
            friendName = activeChatState.value!!.friendName,
            friendAvatar = activeChatState.value!!.friendAvatar,
            chatRepository = chatRepository,
            userRepository = userRepository,
            onBack = { activeChatState.value = null },
            onViewProfile = { fRec -> selectedFriendProfileRecordState.value = fRec }
        )
    } else if (showReportListState.value) {
        // Each overlay registers its BackHandler only while its branch is composed. A back press
        // therefore closes only the topmost overlay.
        BackHandler {
            // Report list ranks above settings. When it is opened from settings, showSettingsState
            // stays true, so this write lands back on settings.
            showReportListState.value = false
        }
        // The screen gets only the user id and the repository. Its onBack makes the same write as
        // the BackHandler, so both exits behave the same.
        ReportListScreen(
            userId = userId,
            userRepository = userRepository,
            onBack = { showReportListState.value = false }
        )
    } else if (showBlockListState.value) {
        // This handler exists only while block list is the topmost composed branch, so it cannot
        // swallow a back press meant for a lower screen.
        BackHandler {
            // Clearing only this flag leaves any settings flag in place, so the next composition
            // returns to settings if that is where block list was opened from.
            showBlockListState.value = false
        }
        // Block list comes before notifications and settings in the chain. When opened from
        // settings it covers them, and back returns there.
        BlockListScreen(
            userId = userId,
            userRepository = userRepository,
            onBack = { showBlockListState.value = false }
        )
    } else if (showNotificationsState.value) {
        // Notifications ranks above settings and my friends, and both of them can open it without
        // clearing their own flag. Back therefore returns to whichever of the two opened it.
        BackHandler {
            showNotificationsState.value = false
        }
        // onTabNavigate clears three flags before scrolling: notifications, settings and my
        // friends. The profile, chat, block and report states are left as they are. Page 1 is the
        // Friends tab in the title mapping below. The scroll is launched in the passed scope, so
        // the flags change at once and the animation runs afterwards.
        NotificationCenterScreen(
            userId = userId,
            userProfile = profileState.value,
            incomingRequests = incomingRequestsState.value,
            userRepository = userRepository,
            onBack = { showNotificationsState.value = false },
            onTabNavigate = {
                showNotificationsState.value = false
                showSettingsState.value = false
                showMyFriendsState.value = false
                coroutineScope.launch { pagerState.animateScrollToPage(1) }
            }
        )
    } else if (showSettingsState.value) {
        // Settings ranks below report list, block list and notifications, so the screens it opens
        // while staying set cover it. This handler fires only once those are closed.
        BackHandler {
            showSettingsState.value = false
        }
        // friendsState.value is read during composition, so a new friends list recomposes this
        // screen with the new list. Block list, report list and notifications open on top of
        // settings. Appearance and my friends instead replace it by clearing showSettingsState in
        // the same lambda. onClose makes the same write as back.
        SettingsScreen(
            userProfile = profileState.value,
            userRepository = userRepository,
            premiumFriendsList = friendsState.value,
            onSignOut = onSignOut,
            onClose = { showSettingsState.value = false },
            onEditAppearance = {
                showSettingsState.value = false
                showProfileState.value = true
            },
            onNavigateToBlockList = { showBlockListState.value = true },
            onNavigateToReportList = { showReportListState.value = true },
            onNavigateToNotifications = { showNotificationsState.value = true },
            onNavigateToMyFriends = {
                showSettingsState.value = false
                showMyFriendsState.value = true
            }
        )
    } else if (showMyFriendsState.value) {
        // My friends ranks below settings, so it is reached only when settings is closed. The
        // settings swap clears that flag for this reason.
        BackHandler {
            showMyFriendsState.value = false
        }
        // onMessage sets the chat and clears the my friends, settings and profile flags. Chat
        // ranks above all three, so the chat shows either way. Clearing them means that back from
        // the chat reaches the tab scaffold and does not reopen my friends. onViewProfile and
        // onNavigateNotifications leave this flag set, and both of those screens rank higher, so
        // back returns here.
        MyFriendsScreen(
            userProfile = profileState.value,
            premiumFriendsList = friendsState.value,
            incomingRequests = incomingRequestsState.value,
            userRepository = userRepository,
            onBack = { showMyFriendsState.value = false },
            onMessage = { friendId, friendName, friendAvatar ->
                activeChatState.value = ActiveChat(friendId, friendName, friendAvatar)
                showMyFriendsState.value = false
                showSettingsState.value = false
                showProfileState.value = false
            },
            onViewProfile = { friend -> selectedFriendProfileRecordState.value = friend },
            onNavigateNotifications = { showNotificationsState.value = true }
        )
    } else if (showProfileState.value) {
        // Profile is the last overlay in the chain. Every other overlay that is set covers it.
        BackHandler {
            // Clearing the flag with no other flag set drops through to the else branch and
            // rebuilds the scaffold.
            showProfileState.value = false
        }
        // activeFriendsCount is the list size at composition, so three friend records give 3.
        // onEditProfileClick makes the same write as back. The settings and my friends clicks swap
        // flags, so those screens show instead of profile and do not cover it.
        ProfileScreen(
            userProfile = profileState.value,
            userRepository = userRepository,
            activeFriendsCount = friendsState.value.size,
            isOnline = isOnline,
            onEditProfileClick = { showProfileState.value = false },
            onSettingsClick = {
                showProfileState.value = false
                showSettingsState.value = true
            },
            onViewMyFriendsClick = {
                showProfileState.value = false
                showMyFriendsState.value = true
            }
        )
    } else {
        // Page indexes must match the pager's when and the navigation items: 0 is Chats, 1 is
        // Friends, and any other page is Active.
        val activeTabTitle = when (pagerState.currentPage) {
            // The titles are chosen here, for pages 0 and 1, and cannot be changed in the pager.
            0 -> "Chats"
            1 -> "Friends"
            else -> "Active"
        }
        // Title and placeholder read the same currentPage in one composition, so they always
        // agree. For example, page 2 gives "Active" with "Search active friends...".
        val searchPlaceholder = when (pagerState.currentPage) {
            // The text that follows "by" is only a hint. Matching is done by whatever reads
            // headerSearchQueryState.
            0 -> "Search conversations..."
            1 -> "Search friends by ID or name..."
            else -> "Search active friends..."
        }

        // Defaults hide neither bar and show labels. In this branch the profile is non-null, so
        // the fallbacks apply only if it turns null during composition.
        val hideBottomNavigation = profileState.value?.hideBottomNavigation ?: false
        // The value is read on every composition of this branch, so a profile update that flips
        // hideTopBar takes effect without a restart.
        val hideTopBar = profileState.value?.hideTopBar ?: false
        // Labels default to shown. The same value chooses both whether a label lambda exists and
        // alwaysShowLabel below.
        val showNavigationLabels = profileState.value?.showNavigationLabels ?: true

        // This state is remembered inside the else branch. It is reset to false whenever an
        // overlay replaces the scaffold and the branch leaves composition.
        val isStatusBarTemporarilyShown = remember { mutableStateOf(false) }
        // A hidden top bar still shows while searching or while temporarily revealed.
        val shouldShowTopBar =
            if (hideTopBar && !isHeaderSearchActiveState.value && !isStatusBarTemporarilyShown.value) false else true

        // Scaffold measures its content padding from the bars it actually composes. The
        // paddingValues passed on as pad therefore give a hidden bar's space back to the pager.
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                if (shouldShowTopBar) {
                    // This column stacks the header row, the optional search row and a thin
                    // divider on the surface colour. The whole column is dropped when
                    // shouldShowTopBar is false.
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
                        // The end padding of 8 dp is half the start padding, because the trailing
                        // icon buttons already have their own touch padding.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The tab title sits above a one-line connection status.
                            Column {
                                // The title changes only with currentPage, so it updates when a
                                // swipe settles on a new page.
                                Text(activeTabTitle, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = dynamicAccentColor)
                                Spacer(modifier = Modifier.height(2.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The dot and the text both follow isOnline: green with
                                    // "Online", red with "Offline". They change together on every
                                    // recomposition.
                                    val onlineStatusTxt = if (isOnline) "Online • Realtime active" else "Offline • Reconnecting..."
                                    // The box is 8 dp with 4 dp corners, half its size, so it
                                    // draws as a circle.
                                    Box(
                                        modifier = Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(
                                            if (isOnline) Color(0xFF4CAF50) else Color(0xFFF44336)
                                        )
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // The status text uses onSurfaceVariant, so it reads as
                                    // secondary to the accented title.
                                    Text(onlineStatusTxt, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }

                            // This weighted spacer pushes the search and avatar buttons to the end
                            // of the row, next to the title column.
                            Spacer(modifier = Modifier.weight(1f))

                            // The row holds search and the avatar with 2 dp between them.
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Closing search also empties the query. A reopened search then
                                // starts blank, and the tabs, which read the same query, stop
                                // filtering.
                                IconButton(onClick = {
                                    isHeaderSearchActiveState.value = !isHeaderSearchActiveState.value
                                    if (!isHeaderSearchActiveState.value) headerSearchQueryState.value = ""
                                }) {
                                    // The icon is the same whether search is open or closed. Only
                                    // the search row below shows the state.
                                    Icon(Icons.Default.Search, "Search", tint = MaterialTheme.colorScheme.onSurface)
                                }

                                Box {
                                    // The tap only sets the flag to true. Closing is left to
                                    // onDismissRequest and to the menu items.
                                    IconButton(onClick = { isProfileMenuExpandedState.value = true }) {
                                        // The avatar is a 40 dp circle: it is clipped first, then
                                        // filled, then given a 1 dp accent border at 30% alpha.
                                        Box(
                                            modifier = Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer).border(1.dp, dynamicAccentColor.copy(alpha = 0.3f), CircleShape),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // The image is used only for a non-empty string.
                                            // Otherwise the first letter is shown upper-cased, for
                                            // example "alice" gives "A". A missing username falls
                                            // back to "U", while an empty one shows nothing.
                                            if (!profileState.value?.profileImageBase64.isNullOrEmpty()) {
                                                // The username, or "U" when it is missing, is passed
                                                // along with the size 40, which matches the circle
                                                // above.
                                                Base64Image(profileState.value?.profileImageBase64, profileState.value?.username ?: "U", 40)
                                            } else {
                                                Text(((profileState.value?.username ?: "U").take(1)).uppercase(), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = dynamicAccentColor)
                                            }
                                        }
                                    }

                                    // The expanded flag is hoisted out of this composable. Each
                                    // item collapses it before opening its screen, so the menu is
                                    // not still open when the scaffold returns.
                                    PremiumDropdownMenu(
                                        expanded = isProfileMenuExpandedState.value,
                                        onDismissRequest = { isProfileMenuExpandedState.value = false }
                                    ) {
                                        // Opening profile makes the chain leave the else branch,
                                        // so the scaffold and its remembered temporary top-bar
                                        // state leave composition.
                                        DropdownMenuItem(
                                            text = { Text("Profile", fontWeight = FontWeight.SemiBold) },
                                            leadingIcon = { Icon(Icons.Default.Person, null) },
                                            onClick = { isProfileMenuExpandedState.value = false; showProfileState.value = true }
                                        )
                                        // This item works like Profile but sets settings. Settings
                                        // ranks above profile in the chain.
                                        DropdownMenuItem(
                                            text = { Text("Settings", fontWeight = FontWeight.SemiBold) },
                                            leadingIcon = { Icon(Icons.Default.Settings, null) },
                                            onClick = { isProfileMenuExpandedState.value = false; showSettingsState.value = true }
                                        )
                                    }
                                }
                            }
                        }

                        // One query is shared by all three tabs, so it carries over when the pager
                        // changes page. Only the placeholder text follows the current page.
                        AnimatedVisibility(visible = isHeaderSearchActiveState.value) {
                            // The search row spans the width under the header and is only composed
                            // while AnimatedVisibility shows it.
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Each keystroke is written to headerSearchQueryState, which the
                                // pager content also receives, so filtering follows the text as it
                                // is typed. singleLine keeps Enter from adding lines inside the
                                // fixed 52 dp height.
                                OutlinedTextField(
                                    value = headerSearchQueryState.value,
                                    onValueChange = { headerSearchQueryState.value = it },
                                    placeholder = { Text(searchPlaceholder, fontSize = 15.sp) },
                                    modifier = Modifier.weight(1f).height(52.dp),
                                    shape = RoundedCornerShape(16.dp),
                                    leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(20.dp)) },
                                    trailingIcon = {
                                        IconButton(onClick = { isHeaderSearchActiveState.value = false; headerSearchQueryState.value = "" }) {
                                            // The clear button closes search and empties the
                                            // query, the same result as the header toggle when it
                                            // closes. Either path leaves no hidden query filtering
                                            // the tabs.
                                            Icon(Icons.Default.Clear, "Close Search", modifier = Modifier.size(18.dp))
                                        }
                                    },
                                    singleLine = true,
                                    textStyle = TextStyle(fontSize = 16.sp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                                        focusedBorderColor = dynamicAccentColor,
                                        unfocusedBorderColor = Color.Transparent
                                    )
                                )
                            }
                        }

                        // This divider closes the header. A matching one opens the bottom bar.
                        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.1f))
                    }
                }
            },
            bottomBar = {
                if (!hideBottomNavigation) {
                    // When hideBottomNavigation is true the slot stays empty, and the tabs can
                    // then be changed only by swiping or by onTabNavigate from notifications.
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // This is the same thin divider as under the header, placed above the
                        // navigation bar.
                        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.1f))
                        // The items use indexes 0, 1 and 2, which must match the page order in the
                        // title mapping and in the pager content.
                        NavigationBar(
                            containerColor = MaterialTheme.colorScheme.surface,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Scrolling is a suspend call, so it runs in the passed scope. The
                            // selected state follows pagerState.currentPage, so swipes and taps
                            // stay in sync.
                            NavigationBarItem(
                                selected = pagerState.currentPage == 0,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(0) } },
                                icon = { Icon(if (pagerState.currentPage == 0) Icons.Filled.Chat else Icons.Outlined.ChatBubbleOutline, null, modifier = Modifier.size(24.dp)) },
                                label = if (showNavigationLabels) { { Text("Chats", fontWeight = if (pagerState.currentPage == 0) FontWeight.ExtraBold else FontWeight.SemiBold, fontSize = 14.sp) } } else null,
                                alwaysShowLabel = showNavigationLabels,
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = dynamicAccentColor,
                                    selectedTextColor = dynamicAccentColor,
                                    indicatorColor = dynamicAccentColor.copy(alpha = 0.12f),
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            )
                            // This item matches Chats except for index 1 and the People icons.
                            NavigationBarItem(
                                selected = pagerState.currentPage == 1,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(1) } },
                                icon = { Icon(if (pagerState.currentPage == 1) Icons.Filled.People else Icons.Outlined.People, null, modifier = Modifier.size(24.dp)) },
                                label = if (showNavigationLabels) { { Text("Friends", fontWeight = if (pagerState.currentPage == 1) FontWeight.ExtraBold else FontWeight.SemiBold, fontSize = 14.sp) } } else null,
                                alwaysShowLabel = showNavigationLabels,
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = dynamicAccentColor,
                                    selectedTextColor = dynamicAccentColor,
                                    indicatorColor = dynamicAccentColor.copy(alpha = 0.12f),
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            )
                            // This item is selected only when the page is exactly 2, while the
                            // title's else turns any page other than 0 and 1 into "Active".
                            NavigationBarItem(
                                selected = pagerState.currentPage == 2,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(2) } },
                                icon = { Icon(if (pagerState.currentPage == 2) Icons.Filled.AvTimer else Icons.Outlined.AvTimer, null, modifier = Modifier.size(24.dp)) },
                                label = if (showNavigationLabels) { { Text("Active", fontWeight = if (pagerState.currentPage == 2) FontWeight.ExtraBold else FontWeight.SemiBold, fontSize = 14.sp) } } else null,
                                alwaysShowLabel = showNavigationLabels,
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = dynamicAccentColor,
                                    selectedTextColor = dynamicAccentColor,
                                    indicatorColor = dynamicAccentColor.copy(alpha = 0.12f),
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            )
                        }
                    }
                }
            },
            snackbarHost = { AuthenticatedSessionSnackbarHost(snackbarHostState) }
        ) { paddingValues ->
            authenticatedSessionPagerContent(
                pagerState = pagerState,
                userProfileDelegate = profileState,
                userId = userId,
                chatRepository = chatRepository,
                userRepository = userRepository,
                friendsDelegate = friendsState,
                chatRoomsDelegate = chatRoomsState,
                isHeaderSearchActiveDelegate = isHeaderSearchActiveState,
                headerSearchQueryDelegate = headerSearchQueryState,
                activeChatDelegate = activeChatState,
                selectedFriendProfileRecordDelegate = selectedFriendProfileRecordState,
                incomingRequestsDelegate = incomingRequestsState,
                isOnlineDelegate = rememberUpdatedState(isOnline),
                pad = paddingValues
            )
        }
    }
}
