/*
 * Lays out the signed-in view's swipeable page area and fills each page from state holders owned
 * by the caller. Every page reads the shared friends list and header search state, and pages also
 * take chat rooms, incoming requests, profile or online status. Screens never change the lists
 * directly. Their tap callbacks write an ActiveChat or a FriendRecord back into the caller's
 * holders, so what a tap leads to depends on whoever reads those holders.
 */
package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.data.model.ChatRoom
import com.example.data.model.FriendRecord
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserRepository
import com.example.ui.chat.ChatListScreen
import com.example.ui.components.BouncyPager
import com.example.ui.friends.ActiveFriendsScreen
import com.example.ui.friends.FriendsScreen

// Content of the authenticated session: places the pager inside a box and routes each page
// (0 = chats, 1 = friends, 2 = active friends) to its screen.
@Composable
internal fun authenticatedSessionPagerContent(
    pagerState: PagerState,
    userProfileDelegate: MutableState<UserProfile?>,
    userId: String,
    chatRepository: ChatRepository,
    userRepository: UserRepository,
    friendsDelegate: MutableState<List<FriendRecord>>,
    chatRoomsDelegate: MutableState<List<ChatRoom>>,
    isHeaderSearchActiveDelegate: MutableState<Boolean>,
    headerSearchQueryDelegate: MutableState<String>,
    activeChatDelegate: MutableState<ActiveChat?>,
    selectedFriendProfileRecordDelegate: MutableState<FriendRecord?>,
    incomingRequestsDelegate: MutableState<List<FriendRequest>>,
    isOnlineDelegate: State<Boolean>,
    pad: PaddingValues
) {
    // The outer padding is applied once here, so the pager and every page sit inside the insets
    // given by pad.
    Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
        // Reading value during composition subscribes this content to the holder, so a profile
        // change recomposes the pager with the new settings.
        val profile = userProfileDelegate.value
        // A null profile falls back to true, so vibration stays on until a loaded profile sets
        // vibrationFeedback to false.
        val currentVibrationEnabled = profile?.vibrationFeedback ?: true

        // The lambda gets the page index. Because the when below has no else branch, any index
        // other than 0, 1 or 2 renders an empty page.
        BouncyPager(
            pagerState = pagerState,
            modifier = Modifier.fillMaxSize(),
            vibrationFeedback = currentVibrationEnabled
        ) { page ->
            when (page) {
                0 -> {
                    val currentFriendsList = friendsDelegate.value
                    val chatRoomsList = chatRoomsDelegate.value
                    val isSearching = isHeaderSearchActiveDelegate.value
                    // The stored query only reaches the screen while header search is active. For
                    // example, "ann" left in the holder after search is closed becomes "", so the
                    // list is unfiltered but the text is kept for reopening.
                    val rawSearchQuery = if (isSearching) headerSearchQueryDelegate.value else ""
                    // Each navigation callback replaces the whole holder value, so only the most
                    // recent tap is kept.
                    ChatListScreen(
                        currentUserId = userId,
                        friends = currentFriendsList,
                        chatRooms = chatRoomsList,
                        chatRepository = chatRepository,
                        userRepository = userRepository,
                        externalSearchQuery = rawSearchQuery,
                        onNavigateToChat = { fId, fName, fAvatar ->
                            activeChatDelegate.value = ActiveChat(fId, fName, fAvatar)
                        },
                        onNavigateToFriendProfile = { friendRec ->
                            selectedFriendProfileRecordDelegate.value = friendRec
                        }
                    )
                }
                1 -> {
                    // The profile is passed through as it is, null included, so FriendsScreen must
                    // handle a profile that has not loaded yet.
                    val currProfile = userProfileDelegate.value
                    val currentFriendsList = friendsDelegate.value
                    val currentReqs = incomingRequestsDelegate.value
                    val isSearching = isHeaderSearchActiveDelegate.value
                    val rawSearchQuery = if (isSearching) headerSearchQueryDelegate.value else ""
                    FriendsScreen(
                        currentUser = currProfile,
                        friends = currentFriendsList,
                        incomingRequests = currentReqs,
                        userRepository = userRepository,
                        searchQuery = rawSearchQuery,
                        onOpenChat = { fId, fName, fAvatar ->
                            activeChatDelegate.value = ActiveChat(fId, fName, fAvatar)
                        },
                        onViewFriendProfile = { friendRec ->
                            selectedFriendProfileRecordDelegate.value = friendRec
                        }
                    )
                }
                2 -> {
                    val currentFriendsList = friendsDelegate.value
                    // Online status arrives as read-only State, and only this page receives it.
                    // Changing it recomposes this page.
                    val onlineState = isOnlineDelegate.value
                    val isSearching = isHeaderSearchActiveDelegate.value
                    val rawSearchQuery = if (isSearching) headerSearchQueryDelegate.value else ""
                    // These callbacks write the same two holders as the other pages, so opening a
                    // chat or a profile behaves the same from all three screens.
                    ActiveFriendsScreen(
                        friends = currentFriendsList,
                        userRepository = userRepository,
                        isOnline = onlineState,
                        searchQuery = rawSearchQuery,
                        onOpenChat = { fId, fName, fAvatar ->
                            activeChatDelegate.value = ActiveChat(fId, fName, fAvatar)
                        },
                        onViewFriendProfile = { friendRec ->
                            selectedFriendProfileRecordDelegate.value = friendRec
                        }
                    )
                }
            }
        }
    }
}
