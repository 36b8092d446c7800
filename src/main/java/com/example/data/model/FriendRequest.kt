/*
 * Models a friend request stored in Firestore that may carry either of two parallel field sets
 * (sender/receiver or from/to). Computed getters pick the first non-blank value of each pair, so
 * readers need not know which set a document used.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown document fields are dropped on mapping, and the all-default constructor parameters give
 * Firestore the no-argument constructor it needs to deserialize.
 */
@IgnoreExtraProperties
data class FriendRequest(
    val id: String = "",
    val requestId: String = "",

    /** Sender field; fromUid is used when this is blank. */
    val senderId: String = "",
    val fromUid: String = "",

    /** Receiver field; toUid is used when this is blank. */
    val receiverId: String = "",
    val toUid: String = "",

    val senderName: String = "",
    val fromName: String = "",
    val senderUsername: String = "",
    val fromUsername: String = "",
    val senderAvatar: String = "",
    val fromPhotoUrl: String = "",
    val receiverFriendCode: String = "",

    val status: String = "pending",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * Excluded so this derived value is never written back to Firestore as an extra field. It
     * returns senderId unless blank, else fromUid.
     */
    @Exclude
    fun getEffectiveSenderId(): String = senderId.ifBlank { fromUid }

    @Exclude
    fun getEffectiveReceiverId(): String = receiverId.ifBlank { toUid }

    /**
     * Two fallbacks make this never blank: senderName, then fromName, then a fixed placeholder
     * name.
     */
    @get:Exclude
    val effectiveSenderName: String get() = senderName.ifBlank { fromName.ifBlank { "Ronova User" } }

    @Exclude
    fun getEffectiveSenderUsername(): String = senderUsername.ifBlank { fromUsername }

    @get:Exclude
    val effectiveSenderAvatar: String get() = senderAvatar.ifBlank { fromPhotoUrl }

    /**
     * For example, id "" and requestId "r1" yields "r1".
     */
    @get:Exclude
    val effectiveRequestId: String get() = id.ifBlank { requestId }
}
