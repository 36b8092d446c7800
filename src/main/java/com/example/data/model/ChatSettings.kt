/*
 * Maps one chat's per-user settings to and from a Firestore document. Flags are stored as "pinned"
 * and "muted", and older documents with "isPinned" or "isMuted" are read into the same flags.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown fields are skipped on read, and defaults on every parameter let Firestore build an
 * instance with no arguments.
 */
@IgnoreExtraProperties
data class ChatSettings(
    val id: String = "",

    @get:PropertyName("pinned")
    @set:PropertyName("pinned")
    var pinned: Boolean = false,
    @field:ServerTimestamp var pinnedAt: Timestamp? = null,

    @get:PropertyName("muted")
    @set:PropertyName("muted")
    var muted: Boolean = false,

    var nickname: String? = null,

    // Wallpaper
    var wallpaperId: String? = null,
    var wallpaperUrl: String? = null,

    var clearedAt: Timestamp? = null,

    @field:ServerTimestamp
    var updatedAt: Timestamp? = null
) {
    @get:Exclude
    var legacyIsPinned: Boolean
        get() = pinned
        /**
         * Only the setter carries the old key, so "isPinned" is read into pinned but never written
         * back.
         */
        @PropertyName("isPinned")
        set(value) { pinned = value }

    @get:Exclude
    var legacyIsMuted: Boolean
        get() = muted
        @PropertyName("isMuted")
        set(value) { muted = value }

    /**
     * Excluded so the mapper doesn't take this is-prefixed method as a second getter for pinned.
     */
    @Exclude fun isPinned(): Boolean = pinned

    @Exclude fun isMuted(): Boolean = muted

    @get:Exclude val effectiveIsPinned: Boolean get() = pinned

    @get:Exclude val effectiveIsMuted: Boolean get() = muted
}
