package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.ui.util.Presence

/**
 * Writes one friend's latest presence into the shared presence map,
 * keyed by the friend's id.
 */
internal class PresenceUpdate(
    private val friend: FriendRecord,
    private val presenceMap: MutableState<Map<String, Presence>>,
) {
    suspend operator fun invoke(pres: Presence) {
        // Assigning a new map lets Compose see the change; a repeated friend id overwrites its
        // earlier presence.
        presenceMap.value = presenceMap.value + (friend.friendId to pres)
    }
}
