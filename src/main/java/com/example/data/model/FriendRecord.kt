/*
 * Holds one user's record of a friend as stored in Firestore, with pinned, muted and blocked flags
 * saved under those names. Old documents using isPinned, isMuted or isBlocked are read into the
 * same flags through setters that are never written out. The read-only views are excluded from
 * writes, and effectiveDisplayName picks the name to show.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

/**
 * When pinnedAt, createdAt or updatedAt is null at write time, Firestore fills it with the
 * server's time. Unknown fields are ignored on read.
 */
@IgnoreExtraProperties
data class FriendRecord(
    val id: String = "",
    val userId: String = "",
    val friendId: String = "",
    val friendName: String = "",
    val friendAvatar: String = "",
    val nickname: String = "",

    @get:PropertyName("pinned")
    @set:PropertyName("pinned")
    var pinned: Boolean = false,
    @field:ServerTimestamp var pinnedAt: Timestamp? = null,

    @get:PropertyName("muted")
    @set:PropertyName("muted")
    var muted: Boolean = false,

    @get:PropertyName("blocked")
    @set:PropertyName("blocked")
    var blocked: Boolean = false,

    @field:ServerTimestamp var createdAt: Timestamp? = null,
    @field:ServerTimestamp var updatedAt: Timestamp? = null
) {
    // Legacy field names (isPinned, isMuted, isBlocked) are read into the current flags
    @get:Exclude
    var legacyIsPinned: Boolean
        get() = pinned
        @PropertyName("isPinned")
        set(value) { pinned = value }

    @get:Exclude
    var legacyIsMuted: Boolean
        get() = muted
        @PropertyName("isMuted")
        set(value) { muted = value }

    @get:Exclude
    var legacyIsBlocked: Boolean
        get() = blocked
        @PropertyName("isBlocked")
        set(value) { blocked = value }

    /**
     * This compiles to isPinned(), so it is excluded to keep the mapper from treating it as a
     * second "pinned" property.
     */
    @get:Exclude val isPinned: Boolean get() = pinned

    @get:Exclude val isMuted: Boolean get() = muted

    @get:Exclude val isBlocked: Boolean get() = blocked

    @get:Exclude val effectiveIsPinned: Boolean get() = pinned

    @get:Exclude val effectiveIsMuted: Boolean get() = muted

    @get:Exclude val effectiveIsBlocked: Boolean get() = blocked

    /**
     * A blank nickname such as "  " falls back to friendName, while "Sam" is shown as is.
     */
    @get:Exclude val effectiveDisplayName: String get() = if (nickname.isNotBlank()) nickname else friendName
}
