/*
 * Publishes a loaded friend list to Compose state, replacing the previous list wholesale.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord

internal fun applyLoadedFriends(
    friendsState: MutableState<List<FriendRecord>>,
    friendList: List<FriendRecord>,
) {
    friendsState.value = friendList
}
