/*
 * Feeds each emitted friend profile, null included, straight into a Compose state so collecting a
 * flow drives recomposition.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

internal class FriendProfileCollector(
    private val friendProfileDelegate: MutableState<UserProfile?>
) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        friendProfileDelegate.value = value
    }
}
