package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.ui.util.Presence
import com.example.ui.util.PresenceManager
import kotlinx.coroutines.flow.collectLatest

/**
 * Observes a single friend's presence stream and forwards each value to
 * [PresenceUpdate].
 */
internal class PresenceObserver(
    private val friend: FriendRecord,
    private val presenceMap: MutableState<Map<String, Presence>>,
) {
    suspend operator fun invoke() {
        // collectLatest cancels an unfinished update when a newer presence arrives; this suspends
        // until the stream ends or is cancelled.
        PresenceManager.observePresence(friend.friendId)
            .collectLatest(PresenceUpdate(friend, presenceMap)::invoke)
    }
}
