/*
 * UserReport holds a user report as a Firestore document; every field has a default so the data
 * class can be mapped from a snapshot, unknown stored fields are ignored, and a null createdAt is
 * filled by the server on write.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class UserReport(
    val id: String = "",
    val reportId: String = "",
    val reporterId: String = "",
    val reporterName: String = "",
    val reporterFriendId: String = "",
    val reportedUserId: String = "",
    val reportedUserName: String = "",
    val reportedFriendId: String = "",
    val reason: String = "",
    val description: String = "",
    val chatId: String? = null,
    val messageId: String? = null,
    val status: String = "Submitted",
    @ServerTimestamp
    val createdAt: Timestamp? = null
) {
    // Falls back to an id built from the last four characters of the reported user's id
    @Exclude
    fun getEffectiveReportedFriendId(): String {
        return when {
            // A friend id of only whitespace counts as missing here.
            reportedFriendId.isNotBlank() -> reportedFriendId
            // For example, reportedUserId "abc12x9z" gives "RNV-2X9Z", and an id shorter than four
            // characters is used whole.
            reportedUserId.isNotEmpty() -> "RNV-" + reportedUserId.takeLast(4).uppercase()
            else -> "RNV-0000"
        }
    }
}
