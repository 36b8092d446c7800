/*
 * Callbacks that each write new values into MutableState holders owned by the caller: Boolean
 * screen flags, the nullable selected friend record and the nullable active chat. Several holders
 * are shared. For example, the same flag is cleared by both a back-press callback and a back
 * callback, and the screen-switching callbacks clear one flag before setting another. Callbacks
 * that open a chat build an ActiveChat from a friend id, a username and an avatar. The avatar
 * comes either from the selected friend record or straight from the caller. One composable places
 * the themed snackbar host over a SnackbarHostState the caller supplies.
 */
package com.example.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.ui.components.ThemedSnackbarHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callbacks of the authenticated session screen that open, close and update screens, chats and
// friend records through shared state.
private fun authenticatedSessionIsTopBarTemporarilyRevealed(isTopBarTemporarilyRevealed: MutableState<Boolean>): Boolean =
    isTopBarTemporarilyRevealed.value

/**
 * Writes straight to the holder's value, so composables that read this state in composition
 * recompose after the change.
 */
private fun setAuthenticatedSessionIsTopBarTemporarilyRevealed(
    isTopBarTemporarilyRevealed: MutableState<Boolean>,
    value: Boolean
) {
    isTopBarTemporarilyRevealed.value = value
}

@Composable
internal fun AuthenticatedSessionSnackbarHost(
    snackbarHostState: SnackbarHostState
) {
    // The caller keeps the SnackbarHostState, so messages shown through that same state appear in
    // this themed host.
    ThemedSnackbarHost(
        hostState = snackbarHostState
    )
}

private fun onProfileSetupComplete() {}

/**
 * Passing null clears the selected friend record. onFriendProfileBack and
 * onFriendProfileCreateRoom do exactly the same write, so a change here should usually be made in
 * all three.
 */
private fun onFriendProfileBackPressed(
    selectedFriendProfileRecord: MutableState<FriendRecord?>
) = setAuthenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord, null)

private fun onFriendProfileBack(
    selectedFriendProfileRecord: MutableState<FriendRecord?>
) = setAuthenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord, null)

// Opens a chat from the shown friend profile, taking the avatar from that profile's record.
private fun onFriendProfileMessage(
    selectedFriendProfileRecord: MutableState<FriendRecord?>,
    activeChat: MutableState<ActiveChat?>,
    friendId: String,
    friendUsername: String
) {
    // The avatar is read before the next line clears the record. If the two steps were swapped,
    // the read would see null and the chat would open without a header avatar. When no record is
    // selected, the safe call also yields a null avatar.
    val headerAvatar = authenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord)?.friendAvatar
    setAuthenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord, null)
    setAuthenticatedSessionActiveChat(
        activeChat,
        ActiveChat(friendId, friendUsername, headerAvatar)
    )
}

private fun onFriendProfileCreateRoom(
    selectedFriendProfileRecord: MutableState<FriendRecord?>
) = setAuthenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord, null)

private fun onChatBack(
    activeChat: MutableState<ActiveChat?>
) = setAuthenticatedSessionActiveChat(activeChat, null)

/**
 * Stores the given record as the selection, replacing any earlier one. Callbacks that pass null
 * later clear it again.
 */
private fun onChatViewProfile(
    selectedFriendProfileRecord: MutableState<FriendRecord?>,
    friendRecord: FriendRecord
) = setAuthenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord, friendRecord)

private fun onReportListBackPressed(
    showReportListScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowReportListScreen(showReportListScreen, false)

private fun onReportListBack(
    showReportListScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowReportListScreen(showReportListScreen, false)

private fun onBlockListBackPressed(
    showBlockListScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowBlockListScreen(showBlockListScreen, false)

private fun onBlockListBack(
    showBlockListScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowBlockListScreen(showBlockListScreen, false)

private fun onNotificationsBackPressed(
    showNotificationsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowNotificationsScreen(showNotificationsScreen, false)

private fun onNotificationsBack(
    showNotificationsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowNotificationsScreen(showNotificationsScreen, false)

// Closes the notifications screen and moves the pager on in the background.
private fun onNotificationsTabNavigate(
    showNotificationsScreen: MutableState<Boolean>,
    mainCoroutineScope: CoroutineScope,
    pagerState: PagerState
) {
    // The flag is cleared at once, before the page change runs in the coroutine below.
    setAuthenticatedSessionShowNotificationsScreen(showNotificationsScreen, false)
    mainCoroutineScope.launch {
        // scrollToPage is a suspend function, so it must run inside a coroutine. Launching on
        // mainCoroutineScope lets this callback return without waiting. Index 1 is the second
        // page, because pager pages count from zero.
        pagerState.scrollToPage(1)
    }
}

private fun onSettingsBackPressed(
    showSettingsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowSettingsScreen(showSettingsScreen, false)

private fun onSettingsClose(
    showSettingsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowSettingsScreen(showSettingsScreen, false)

private fun onSettingsEditAppearance(
    showSettingsScreen: MutableState<Boolean>,
    showProfileScreen: MutableState<Boolean>
) {
    // Clearing settings before showing the profile leaves exactly these two flags as false then
    // true. The same clear-then-set order is used in onSettingsNavigateToMyFriends and in both
    // profile click handlers.
    setAuthenticatedSessionShowSettingsScreen(showSettingsScreen, false)
    setAuthenticatedSessionShowProfileScreen(showProfileScreen, true)
}

/**
 * Only raises the block list flag and leaves the settings flag as it was. Compare
 * onSettingsNavigateToMyFriends, which also clears settings.
 */
private fun onSettingsNavigateToBlockList(
    showBlockListScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowBlockListScreen(showBlockListScreen, true)

private fun onSettingsNavigateToReportList(
    showReportListScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowReportListScreen(showReportListScreen, true)

private fun onSettingsNavigateToNotifications(
    showNotificationsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowNotificationsScreen(showNotificationsScreen, true)

private fun onSettingsNavigateToMyFriends(
    showSettingsScreen: MutableState<Boolean>,
    showMyFriendsScreen: MutableState<Boolean>
) {
    setAuthenticatedSessionShowSettingsScreen(showSettingsScreen, false)
    setAuthenticatedSessionShowMyFriendsScreen(showMyFriendsScreen, true)
}

private fun onMyFriendsBackPressed(
    showMyFriendsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowMyFriendsScreen(showMyFriendsScreen, false)

private fun onMyFriendsBack(
    showMyFriendsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowMyFriendsScreen(showMyFriendsScreen, false)

// Leaves the friends, settings and profile screens and opens a chat with the chosen friend.
private fun onMyFriendsMessage(
    showMyFriendsScreen: MutableState<Boolean>,
    showSettingsScreen: MutableState<Boolean>,
    showProfileScreen: MutableState<Boolean>,
    activeChat: MutableState<ActiveChat?>,
    friendId: String,
    friendUsername: String,
    friendAvatar: String?
) {
    // All three flags are cleared, whatever they held, before the chat is set. The avatar is
    // passed through as given and may be null.
    setAuthenticatedSessionShowMyFriendsScreen(showMyFriendsScreen, false)
    setAuthenticatedSessionShowSettingsScreen(showSettingsScreen, false)
    setAuthenticatedSessionShowProfileScreen(showProfileScreen, false)
    setAuthenticatedSessionActiveChat(
        activeChat,
        ActiveChat(friendId, friendUsername, friendAvatar)
    )
}

private fun onMyFriendsViewProfile(
    selectedFriendProfileRecord: MutableState<FriendRecord?>,
    friendRecord: FriendRecord
) = setAuthenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord, friendRecord)

/**
 * Raises the notifications flag without clearing the friends flag. onNotificationsBack later
 * clears only the notifications flag.
 */
private fun onMyFriendsNavigateNotifications(
    showNotificationsScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowNotificationsScreen(showNotificationsScreen, true)

private fun onProfileBackPressed(
    showProfileScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowProfileScreen(showProfileScreen, false)

/**
 * Performs the same write as a back press. This callback opens no other screen itself.
 */
private fun onProfileEditProfileClick(
    showProfileScreen: MutableState<Boolean>
) = setAuthenticatedSessionShowProfileScreen(showProfileScreen, false)

private fun onProfileSettingsClick(
    showProfileScreen: MutableState<Boolean>,
    showSettingsScreen: MutableState<Boolean>
) {
    setAuthenticatedSessionShowProfileScreen(showProfileScreen, false)
    setAuthenticatedSessionShowSettingsScreen(showSettingsScreen, true)
}

private fun onProfileViewMyFriendsClick(
    showProfileScreen: MutableState<Boolean>,
    showMyFriendsScreen: MutableState<Boolean>
) {
    setAuthenticatedSessionShowProfileScreen(showProfileScreen, false)
    setAuthenticatedSessionShowMyFriendsScreen(showMyFriendsScreen, true)
}
