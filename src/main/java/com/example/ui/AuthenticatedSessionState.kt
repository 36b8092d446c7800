/*
 * Wraps each piece of the authenticated session screen's Compose state in a pair of plain
 * functions: one reads `.value` from a caller-owned holder and one assigns a new value to it. The
 * holders are created and owned elsewhere, and these functions only read or replace `.value`.
 * Because Compose tracks reads of `.value`, a write through one of the setters is what lets
 * composables that read that holder update. Beyond the state accessors, the file fixes the pager
 * at three pages and builds the presence cleanup result for a user's disposable effect.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.ChatRoom
import com.example.data.model.FriendRecord
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile

// State readers and writers used by the authenticated session screen.

internal fun authenticatedSessionIsOnline(isOnline: State<Boolean>): Boolean = isOnline.value

/**
 * Returns null until a profile has been set, and again after null is written, so callers must
 * handle the no-profile case.
 */
internal fun authenticatedSessionUserProfile(userProfile: MutableState<UserProfile?>): UserProfile? = userProfile.value

internal fun setAuthenticatedSessionUserProfile(userProfile: MutableState<UserProfile?>, profile: UserProfile?) {
    // Assigning `.value` replaces the held profile. Composables that read this holder are
    // scheduled to recompose when the new value differs under the holder's equality policy.
    userProfile.value = profile
}

private fun authenticatedSessionIsCheckingProfile(isCheckingProfile: MutableState<Boolean>): Boolean = isCheckingProfile.value

internal fun setAuthenticatedSessionIsCheckingProfile(isCheckingProfile: MutableState<Boolean>, value: Boolean) {
    isCheckingProfile.value = value
}

private fun authenticatedSessionFriends(friends: MutableState<List<FriendRecord>>): List<FriendRecord> = friends.value

/**
 * The new list replaces the old one whole, with no merge. To add one friend, the caller passes the
 * full new list.
 */
internal fun setAuthenticatedSessionFriends(friends: MutableState<List<FriendRecord>>, value: List<FriendRecord>) {
    friends.value = value
}

private fun authenticatedSessionIncomingRequests(incomingRequests: MutableState<List<FriendRequest>>): List<FriendRequest> = incomingRequests.value

/**
 * Like the friends setter, this swaps in the complete request list. An empty list is stored as is.
 */
internal fun setAuthenticatedSessionIncomingRequests(incomingRequests: MutableState<List<FriendRequest>>, value: List<FriendRequest>) {
    incomingRequests.value = value
}

private fun authenticatedSessionChatRooms(chatRooms: MutableState<List<ChatRoom>>): List<ChatRoom> = chatRooms.value

/**
 * Replaces the complete chat room list. Order is kept exactly as passed.
 */
internal fun setAuthenticatedSessionChatRooms(chatRooms: MutableState<List<ChatRoom>>, value: List<ChatRoom>) {
    chatRooms.value = value
}

/**
 * The pager's page count: Chats, Friends and Active.
 */
internal fun authenticatedSessionPageCount(): Int = 3

private fun authenticatedSessionActiveChat(activeChat: MutableState<ActiveChat?>): ActiveChat? = activeChat.value

/**
 * Passing null clears the active chat, and any non-null `ActiveChat` replaces the previous one
 * outright.
 */
internal fun setAuthenticatedSessionActiveChat(activeChat: MutableState<ActiveChat?>, value: ActiveChat?) {
    activeChat.value = value
}

private fun authenticatedSessionShowProfileScreen(showProfileScreen: MutableState<Boolean>): Boolean = showProfileScreen.value

/**
 * Each screen flag lives in its own `Boolean` holder. Setting one true does not clear the others,
 * so the caller decides what shows when several are true at once.
 */
internal fun setAuthenticatedSessionShowProfileScreen(showProfileScreen: MutableState<Boolean>, value: Boolean) {
    showProfileScreen.value = value
}

private fun authenticatedSessionShowSettingsScreen(showSettingsScreen: MutableState<Boolean>): Boolean = showSettingsScreen.value

internal fun setAuthenticatedSessionShowSettingsScreen(showSettingsScreen: MutableState<Boolean>, value: Boolean) {
    showSettingsScreen.value = value
}

private fun authenticatedSessionShowNotificationsScreen(showNotificationsScreen: MutableState<Boolean>): Boolean = showNotificationsScreen.value

internal fun setAuthenticatedSessionShowNotificationsScreen(showNotificationsScreen: MutableState<Boolean>, value: Boolean) {
    showNotificationsScreen.value = value
}

private fun authenticatedSessionShowBlockListScreen(showBlockListScreen: MutableState<Boolean>): Boolean = showBlockListScreen.value

internal fun setAuthenticatedSessionShowBlockListScreen(showBlockListScreen: MutableState<Boolean>, value: Boolean) {
    showBlockListScreen.value = value
}

private fun authenticatedSessionShowReportListScreen(showReportListScreen: MutableState<Boolean>): Boolean = showReportListScreen.value

internal fun setAuthenticatedSessionShowReportListScreen(showReportListScreen: MutableState<Boolean>, value: Boolean) {
    showReportListScreen.value = value
}

private fun authenticatedSessionShowMyFriendsScreen(showMyFriendsScreen: MutableState<Boolean>): Boolean = showMyFriendsScreen.value

internal fun setAuthenticatedSessionShowMyFriendsScreen(showMyFriendsScreen: MutableState<Boolean>, value: Boolean) {
    showMyFriendsScreen.value = value
}

internal fun authenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord: MutableState<FriendRecord?>): FriendRecord? = selectedFriendProfileRecord.value

/**
 * Passing null clears the selected friend record. The selection does not depend on the friends
 * list holder.
 */
internal fun setAuthenticatedSessionSelectedFriendProfileRecord(selectedFriendProfileRecord: MutableState<FriendRecord?>, value: FriendRecord?) {
    selectedFriendProfileRecord.value = value
}

/**
 * The search query and the search-active flag are separate holders. Changing one never resets the
 * other.
 */
private fun authenticatedSessionHeaderSearchQuery(headerSearchQuery: MutableState<String>): String = headerSearchQuery.value

private fun setAuthenticatedSessionHeaderSearchQuery(headerSearchQuery: MutableState<String>, value: String) {
    headerSearchQuery.value = value
}

private fun authenticatedSessionIsHeaderSearchActive(isHeaderSearchActive: MutableState<Boolean>): Boolean = isHeaderSearchActive.value

private fun setAuthenticatedSessionIsHeaderSearchActive(isHeaderSearchActive: MutableState<Boolean>, value: Boolean) {
    isHeaderSearchActive.value = value
}

private fun authenticatedSessionIsProfileMenuExpanded(isProfileMenuExpanded: MutableState<Boolean>): Boolean = isProfileMenuExpanded.value

private fun setAuthenticatedSessionIsProfileMenuExpanded(isProfileMenuExpanded: MutableState<Boolean>, value: Boolean) {
    isProfileMenuExpanded.value = value
}

internal fun authenticatedSessionHasInitializedRequests(hasInitializedRequests: MutableState<Boolean>): Boolean = hasInitializedRequests.value

/**
 * A plain flag stored as given. This function does not check it against the request ids.
 */
internal fun setAuthenticatedSessionHasInitializedRequests(hasInitializedRequests: MutableState<Boolean>, value: Boolean) {
    hasInitializedRequests.value = value
}

/**
 * Returns the id set last written. Before any write, it is whatever the holder was created with.
 */
internal fun authenticatedSessionPreviousRequestIds(previousRequestIds: MutableState<Set<String>>): Set<String> = previousRequestIds.value

/**
 * The set replaces the previous one whole. Duplicate ids collapse, so building it from ids "a",
 * "a", "b" stores two entries.
 */
internal fun setAuthenticatedSessionPreviousRequestIds(previousRequestIds: MutableState<Set<String>>, value: Set<String>) {
    previousRequestIds.value = value
}

// Disposable effect for the given user; cleanup runs in the returned result.
internal fun authenticatedSessionDisposeEffect(userId: String, disposableEffect: DisposableEffectScope): DisposableEffectResult {
    // Builds a `PresenceDisposable` for `userId`. When a `DisposableEffect` block returns this
    // result, Compose calls its dispose when the effect leaves composition or restarts for new
    // keys.
    return PresenceDisposable(userId)
}

private fun authenticatedSessionPreviousLastMessageMap(previousLastMessageMap: MutableState<Map<String, String>>): Map<String, String> = previousLastMessageMap.value

private fun setAuthenticatedSessionPreviousLastMessageMap(previousLastMessageMap: MutableState<Map<String, String>>, value: Map<String, String>) {
    // Replaces the whole map of string keys to string values. Keys missing from the new map are
    // gone afterwards.
    previousLastMessageMap.value = value
}
