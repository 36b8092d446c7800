/*
 * No-argument callback that records this friend as the selected one in shared Compose state,
 * replacing any earlier selection.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord

private class SelectFriendForAction(
    private val friend: FriendRecord,
    private val selectedFriendForActionDelegate: MutableState<FriendRecord?>
) : () -> Unit {
    override fun invoke() {
        selectedFriendForActionDelegate.value = friend
    }
}
