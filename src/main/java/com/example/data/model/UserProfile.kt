/*
 * Maps a user's Firestore profile document to Kotlin, with a default for every stored field and
 * server-set timestamps. Computed getters pick between paired fields (userId/uid/id,
 * photoURL/avatarUrl, friendId/friendCode), and these getters are excluded from what Firestore
 * writes.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Because every constructor parameter has a default, Firestore can build the object with no
 * arguments. Document fields with no matching property are skipped, and null timestamps are filled
 * in by the server on write.
 */
@IgnoreExtraProperties
data class UserProfile(
    val id: String = "",
    val userId: String = "",
    val uid: String = "",
    val displayName: String = "",
    val username: String = "",
    val nickname: String = "",
    val bio: String = "",
    val avatarUrl: String = "",
    val photoURL: String = "",
    val friendCode: String = "",
    val friendId: String = "",
    val email: String = "",
    val accentColor: String = "#2B2A27",
    val themeMode: String = "system",
    val hideBottomNavigation: Boolean = false,
    val hideTopBar: Boolean = false,
    val showNavigationLabels: Boolean = true,
    val showOnlineStatus: Boolean = true,
    val vibrationFeedback: Boolean = true,
    val language: String = "en",
    val showProfileInfo: Boolean = true,
    val autoSaveReceivedPhotos: Boolean = true,
    val autoSaveCameraPhotos: Boolean = true,
    val autoSaveOnMobileData: Boolean = true,
    val notificationSound: String = "sound_1",
    val messageSound: String = "sound_1",
    val friendRequestSound: String = "sound_2",
    val connectionAlerts: Boolean = true,
    @ServerTimestamp val photoUpdatedAt: Timestamp? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    // Derived values that fall back between alternative fields; not stored in Firestore
    @get:Exclude
    val effectiveUserId: String
        get() = if (userId.isNotBlank()) userId else if (uid.isNotBlank()) uid else id

    /**
     * Prefers photoURL and falls back to avatarUrl, giving an empty string when both are blank.
     */
    @get:Exclude
    val effectivePhotoUrl: String
        get() = if (photoURL.isNotBlank()) photoURL else avatarUrl

    // The profile photo (a URL or Base64 image) under the name the header avatar reads
    @get:Exclude
    val profileImageBase64: String
        get() = effectivePhotoUrl

    /**
     * Prefers friendId and falls back to friendCode, so a profile that stores only one of them
     * still yields a value.
     */
    @get:Exclude
    val effectiveFriendId: String
        get() = if (friendId.isNotBlank()) friendId else friendCode

    // Falls back to a sanitized display name, then to "user" plus the last 4 chars of the user id
    @get:Exclude
    val effectiveUsername: String
        get() = if (username.isNotBlank()) username else if (displayName.isNotBlank()) {
            // For example, "Ana María" becomes "anamaría" and then "anamara", because the regex
            // drops "í". The fallback for user id "abcdXYZ9" is "userxyz9", and for a blank id it
            // is just "user".
            displayName.lowercase().replace(" ", "").replace(Regex("[^a-z0-9_.]"), "")
        } else {
            "user" + effectiveUserId.takeLast(4).lowercase()
        }
}
