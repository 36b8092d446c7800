/*
 * A callback that, when invoked, stores its captured message in the shared selection state,
 * replacing any earlier selection.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.ChatMessage

internal class SelectMessageAction(
    private val message: ChatMessage,
    private val selectedMessageForAction: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        selectedMessageForAction.value = message
    }
}
