package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.util.Presence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts a presence observer for the friend only when neither side has
 * blocked the other.
 */
internal class BlockStatusHandler(
    private val friend: FriendRecord,
    private val scope: CoroutineScope,
    private val presenceMap: MutableState<Map<String, Presence>>,
) {
    suspend operator fun invoke(blockStatus: UserRepository.BlockStatus) {
        // Either the repository's block status or the record's own flag is enough to skip
        // observing.
        if (!blockStatus.isAnyBlocked && !friend.isBlocked) {
            // Launched so this call returns without waiting on the endless presence stream.
            scope.launch {
                PresenceObserver(friend, presenceMap).invoke()
            }
        }
    }
}
