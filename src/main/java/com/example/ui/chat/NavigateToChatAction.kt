/*
 * No-argument callback passing the friend's id, effective display name and avatar, in that order,
 * to the navigation callback.
 */
package com.example.ui.chat

import com.example.data.model.FriendRecord

private class NavigateToChatAction(
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val friend: FriendRecord
) : () -> Unit {
    override fun invoke() {
        onNavigateToChat(
            friend.friendId,
            friend.effectiveDisplayName,
            friend.friendAvatar
        )
    }
}
