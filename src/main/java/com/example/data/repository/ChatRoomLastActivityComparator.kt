/*
 * Orders chat rooms newest activity first, using the last message time or, when that is absent,
 * the creation time.
 */
package com.example.data.repository

import com.example.data.model.ChatRoom

internal class ChatRoomLastActivityComparator : Comparator<ChatRoom> {
    override fun compare(a: ChatRoom, b: ChatRoom): Int =
        compareValues(
            b.lastMessageTimestamp ?: b.createdAt,
            a.lastMessageTimestamp ?: a.createdAt
        )
}
