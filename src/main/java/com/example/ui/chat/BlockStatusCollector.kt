/*
 * Copies each block status emitted by a flow into Compose state, so composables that read that
 * state recompose with the latest status.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserRepository
import kotlinx.coroutines.flow.FlowCollector

internal class BlockStatusCollector(
    private val blockStatusState: MutableState<UserRepository.BlockStatus>
) : FlowCollector<UserRepository.BlockStatus> {
    override suspend fun emit(value: UserRepository.BlockStatus) {
        blockStatusState.value = value
    }
}
