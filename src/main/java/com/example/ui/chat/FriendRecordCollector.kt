/*
 * Publishes to Compose state the first record in each emitted friend list whose friendId matches
 * the recipient, or null when none does.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import kotlinx.coroutines.flow.FlowCollector

internal class FriendRecordCollector(
    private val recipientId: String,
    private val friendRecordState: MutableState<FriendRecord?>
) : FlowCollector<List<FriendRecord>> {
    override suspend fun emit(records: List<FriendRecord>) {
        friendRecordState.value = records.find { it.friendId == recipientId }
    }
}
