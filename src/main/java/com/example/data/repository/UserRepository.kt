/*
 * Reads and writes user data in Firestore and uploads profile images to Storage. Each observe
 * method wraps a snapshot listener in a Flow that lives until its collector cancels; listener
 * errors are logged and emitted as an empty list or null, so the flow stays open. Suspending
 * writers run inside write, which logs a failure with the document path and rethrows it to the
 * caller. Operations that touch several documents await one write after another, with no batch or
 * transaction, so a failure partway leaves the earlier writes in place. Methods that need the
 * signed-in user call requireUserId and throw IllegalStateException when nobody is signed in.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.data.FirestoreProvider
import com.example.data.OperationType
import com.example.data.handleFirestoreError
import com.example.data.model.AppNotification
import com.example.data.model.FriendRecord
import com.example.data.model.FriendRequest
import com.example.data.model.UserProfile
import com.example.data.model.UserReport
import com.example.ui.util.ImageUtils
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.storage
import com.google.firebase.storage.storageMetadata
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Profiles, friends, friend requests, blocks, notifications and reports in Firestore.
 * Members that take no uid act on the signed-in user.
 */
class UserRepository(context: Context) {
    /**
     * FirestoreProvider.get returns Firebase.firestore without using the context, so every
     * repository built here shares one instance; ChatRepository below gets the same one.
     */
    val db: FirebaseFirestore = FirestoreProvider.get(context)

    // Block checks share ChatRepository's reading of the block documents.
    private val chatRepository = ChatRepository(db)

    /**
     * Block state between two users in each direction.
     */
    data class BlockStatus(val blockedByMe: Boolean = false, val blockedByPeer: Boolean = false) {
        // True when either side has blocked the other, so one flag can hide a user in both
        // directions.
        val isAnyBlocked: Boolean get() = blockedByMe || blockedByPeer
    }

    /**
     * Callers usually call this before entering write, so a signed-out call throws without going
     * through handleFirestoreError.
     */
    private fun requireUserId(): String {
        return Firebase.auth.currentUser?.uid
            ?: throw IllegalStateException("User must be signed in")
    }

    private fun userDoc(uid: String) = db.collection("users").document(uid)

    private fun friendDoc(uid: String, friendUid: String) = userDoc(uid).collection("friends").document(friendUid)

    private fun requestDoc(requestId: String) = db.collection("friendRequests").document(requestId)

    /**
     * The user id is read each time a reference is built, so these references always point into
     * the signed-in user's notifications, never another user's.
     */
    private fun notificationDoc(notificationId: String) =
        userDoc(requireUserId()).collection("notifications").document(notificationId)

    // Emits the mapped documents on every snapshot; a listener error emits an empty list.
    private fun <T> observeQuery(query: Query, path: String, read: (DocumentSnapshot) -> T?): Flow<List<T>> = callbackFlow {
        // On an error the listener emits an empty list instead of closing the flow, so collectors
        // cannot tell a failure apart from an empty collection.
        val listener = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                handleFirestoreError(error, OperationType.LIST, path)
                trySend(emptyList())
                return@addSnapshotListener
            }
            // Documents for which read returns null are dropped; a null snapshot without an error
            // also gives an empty list.
            trySend(snapshot?.documents?.mapNotNull(read) ?: emptyList())
        }
        // Removing the listener when the collector cancels stops Firestore from calling trySend on
        // a closed channel.
        awaitClose { listener.remove() }
    }

    // Runs one write; a failure is logged with the path and rethrown.
    private suspend fun write(op: OperationType, path: String, block: suspend () -> Unit) {
        // Only exceptions thrown inside block are logged here; the rethrow makes the caller's
        // coroutine see the failure.
        try {
            block()
        } catch (e: Exception) {
            handleFirestoreError(e, op, path)
            throw e
        }
    }

    /**
     * Emits null both for a missing document and for a listener error, so a null value does not
     * prove that the profile is absent.
     */
    fun observeUserProfile(userId: String): Flow<UserProfile?> = callbackFlow {
        val docRef = userDoc(userId)
        val listener = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                handleFirestoreError(error, OperationType.GET, docRef.path)
                trySend(null)
                return@addSnapshotListener
            }
            // takeIf exists turns a snapshot of a deleted or never-created document into null
            // rather than an empty UserProfile.
            trySend(snapshot?.takeIf { it.exists() }?.toObject(UserProfile::class.java))
        }
        awaitClose { listener.remove() }
    }

    /**
     * copy(id = doc.id) makes the record's id always equal the document id, whatever the stored id
     * field holds; the other list flows map their documents the same way.
     */
    fun observeFriends(userId: String): Flow<List<FriendRecord>> =
        observeQuery(userDoc(userId).collection("friends"), "users/$userId/friends") { doc ->
            doc.toObject(FriendRecord::class.java)?.copy(id = doc.id)
        }

    /**
     * Only pending requests match, so a request drops out of this flow as soon as accept or reject
     * changes its status.
     */
    fun observeIncomingRequests(userId: String): Flow<List<FriendRequest>> =
        observeQuery(
            db.collection("friendRequests").whereEqualTo("receiverId", userId).whereEqualTo("status", "pending"),
            "friendRequests"
        ) { doc -> doc.toObject(FriendRequest::class.java)?.copy(id = doc.id) }

    fun observeOutgoingRequests(userId: String): Flow<List<FriendRequest>> =
        observeQuery(
            db.collection("friendRequests").whereEqualTo("senderId", userId).whereEqualTo("status", "pending"),
            "friendRequests"
        ) { doc -> doc.toObject(FriendRequest::class.java)?.copy(id = doc.id) }

    /**
     * Each snapshot is re-sorted on the device with NotificationCreatedAtComparator, since the
     * query itself sets no order.
     */
    fun observeNotifications(userId: String): Flow<List<AppNotification>> =
        observeQuery(userDoc(userId).collection("notifications"), "users/$userId/notifications") { doc ->
            doc.toObject(AppNotification::class.java)?.copy(id = doc.id)
        }.map { it.sortedWith(NotificationCreatedAtComparator()) }

    fun observeBlockedUsers(userId: String): Flow<List<FriendRecord>> =
        observeQuery(userDoc(userId).collection("blockedUsers"), "users/$userId/blockedUsers") { doc ->
            doc.toObject(FriendRecord::class.java)?.copy(id = doc.id)
        }

    /**
     * Filters reports by reporterId and sorts them on the device with
     * UserReportCreatedAtComparator.
     */
    fun observeMyReports(userId: String): Flow<List<UserReport>> =
        observeQuery(db.collection("reports").whereEqualTo("reporterId", userId), "reports") { doc ->
            doc.toObject(UserReport::class.java)?.copy(id = doc.id)
        }.map { it.sortedWith(UserReportCreatedAtComparator()) }

    /**
     * Delegates to ChatRepository so both repositories decide blocks from the same documents.
     */
    suspend fun isBlockedBidirectional(uid1: String, uid2: String): Boolean =
        chatRepository.checkIsBlockedBidirectional(uid1, uid2)

    /**
     * Blocking writes blocks/{me}_{friend} and users/{me}/blockedUsers/{friend} (with the name and
     * avatar the block list shows); unblocking deletes them and the legacy users/{me}/blocked doc.
     * An existing friend record gets its blocked flag set either way.
     */
    suspend fun setFriendBlocked(friendId: String, blocked: Boolean) {
        val me = requireUserId()
        val friendRef = friendDoc(me, friendId)
        val blockedUserRef = userDoc(me).collection("blockedUsers").document(friendId)
        val blockRef = db.collection("blocks").document("${me}_$friendId")
        // The friend-record read sits inside write, so a failed read is also logged, under the
        // blocks path.
        write(OperationType.WRITE, blockRef.path) {
            val friend = friendRef.get().await().takeIf { it.exists() }?.toObject(FriendRecord::class.java)
            if (blocked) {
                // The profile is read only when no friend record exists; if neither document
                // exists, the stored name and avatar are empty strings.
                val profile = if (friend == null) userDoc(friendId).get().await().takeIf { it.exists() }?.toObject(UserProfile::class.java) else null
                blockedUserRef.set(
                    hashMapOf(
                        "id" to friendId,
                        "userId" to me,
                        "friendId" to friendId,
                        "friendName" to (friend?.friendName ?: profile?.displayName.orEmpty()),
                        "friendAvatar" to (friend?.friendAvatar ?: profile?.effectivePhotoUrl.orEmpty()),
                        "blocked" to true,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                ).await()
                blockRef.set(
                    hashMapOf(
                        "blockerId" to me,
                        "blockedId" to friendId,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                blockedUserRef.delete().await()
                userDoc(me).collection("blocked").document(friendId).delete().await()
                blockRef.delete().await()
            }
            // update fails on a missing document, so the blocked flag is written only when the
            // friend record was found earlier.
            if (friend != null) {
                friendRef.update(mapOf("blocked" to blocked, "updatedAt" to FieldValue.serverTimestamp())).await()
            }
        }
    }

    private suspend fun updateFriend(friendId: String, fields: Map<String, Any?>) {
        // Uses update, so changing pin, mute or nickname fails for a friend who has no record
        // under the signed-in user.
        val docRef = friendDoc(requireUserId(), friendId)
        write(OperationType.UPDATE, docRef.path) {
            docRef.update(fields + ("updatedAt" to FieldValue.serverTimestamp())).await()
        }
    }

    /**
     * Unpinning stores null in pinnedAt instead of removing the field.
     */
    suspend fun setFriendPinned(friendId: String, pinned: Boolean) =
        updateFriend(friendId, mapOf("pinned" to pinned, "pinnedAt" to if (pinned) FieldValue.serverTimestamp() else null))

    suspend fun setFriendMuted(friendId: String, muted: Boolean) =
        updateFriend(friendId, mapOf("muted" to muted))

    suspend fun updateFriendNickname(friendId: String, nickname: String) =
        updateFriend(friendId, mapOf("nickname" to nickname))

    // Removes the friendship from both sides.
    suspend fun deleteFriend(friendId: String) {
        val me = requireUserId()
        val docRef = friendDoc(me, friendId)
        // The signed-in user's record is deleted first; if deleting the peer's record then fails,
        // the friendship stays removed on this side only.
        write(OperationType.DELETE, docRef.path) {
            docRef.delete().await()
            friendDoc(friendId, me).delete().await()
        }
    }

    /**
     * Writes friendRequests/{me}_{target} as pending and gives the target a
     * "friend_request_received" notification with the same id.
     */
    suspend fun sendFriendRequest(target: UserProfile, sender: UserProfile) {
        val me = requireUserId()
        val targetUid = target.effectiveUserId
        // The id is fixed for each pair, so for me a1 and target b2 it is a1_b2; sending again
        // replaces that request with a fresh pending one, and the notification with the same id is
        // replaced too.
        val requestId = "${me}_$targetUid"
        // A blank display name falls back to "Ronova User" in both the request and the
        // notification text.
        val senderName = sender.displayName.ifBlank { "Ronova User" }
        val docRef = requestDoc(requestId)
        write(OperationType.CREATE, docRef.path) {
            docRef.set(
                hashMapOf(
                    "id" to requestId,
                    "requestId" to requestId,
                    "senderId" to me,
                    "receiverId" to targetUid,
                    "senderName" to senderName,
                    "senderUsername" to sender.effectiveUsername,
                    "senderAvatar" to sender.effectivePhotoUrl,
                    "receiverFriendCode" to target.effectiveFriendId,
                    "status" to "pending",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            userDoc(targetUid).collection("notifications").document(requestId).set(
                hashMapOf(
                    "id" to requestId,
                    "type" to "friend_request_received",
                    "title" to "Friend Request Received",
                    "message" to "$senderName sent you a friend request",
                    "senderId" to me,
                    "senderName" to senderName,
                    "senderAvatar" to sender.effectivePhotoUrl,
                    "requestId" to requestId,
                    "isRead" to false,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    /**
     * set without merge replaces the whole record, so nickname, pinned, muted and blocked go back
     * to their defaults. This is not wrapped in write; the caller's write logs any failure.
     */
    private suspend fun setFriendRecord(ownerUid: String, friendUid: String, friendName: String, friendAvatar: String) {
        friendDoc(ownerUid, friendUid).set(
            hashMapOf(
                "id" to friendUid,
                "userId" to ownerUid,
                "friendId" to friendUid,
                "friendName" to friendName,
                "friendAvatar" to friendAvatar,
                "nickname" to "",
                "pinned" to false,
                "muted" to false,
                "blocked" to false,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    // Gives both users a friend record and marks the request accepted.
    suspend fun acceptFriendRequest(request: FriendRequest, responder: UserProfile) {
        val me = requireUserId()
        val senderUid = request.getEffectiveSenderId()
        val docRef = requestDoc(request.effectiveRequestId)
        // Both friend records are written before the status changes; if the status update fails,
        // the two users are friends while the request still shows as pending.
        write(OperationType.UPDATE, docRef.path) {
            setFriendRecord(me, senderUid, request.effectiveSenderName, request.effectiveSenderAvatar)
            setFriendRecord(senderUid, me, responder.displayName.ifBlank { "Ronova User" }, responder.effectivePhotoUrl)
            docRef.update(mapOf("status" to "accepted", "updatedAt" to FieldValue.serverTimestamp())).await()
        }
    }

    /**
     * Only the request status changes; the matching notification is left as it is.
     */
    suspend fun rejectFriendRequest(request: FriendRequest) {
        val docRef = requestDoc(request.effectiveRequestId)
        write(OperationType.UPDATE, docRef.path) {
            docRef.update(mapOf("status" to "rejected", "updatedAt" to FieldValue.serverTimestamp())).await()
        }
    }

    suspend fun acceptIncomingFriendRequest(notificationId: String, request: FriendRequest, responder: UserProfile) {
        // If accepting throws, the notification is not marked read and stays visible.
        acceptFriendRequest(request, responder)
        markNotificationAsRead(notificationId)
    }

    /**
     * A blank query finds nobody. Otherwise matches a friend code exactly or a display name or
     * username by substring, ignoring case, and never the signed-in user.
     */
    suspend fun searchUserByCodeOrName(query: String): List<UserProfile> {
        // Returns at once for a blank query, without reading Firestore.
        if (query.isBlank()) return emptyList()
        // When nobody is signed in, me is null and no profile is excluded from the results.
        val me = Firebase.auth.currentUser?.uid
        return try {
            // Reads every document in users and filters on the device. For example, the query
            // rnv-ab12 matches the friend code RNV-AB12, and ann matches the display name Joanna.
            db.collection("users").get().await().documents
                .mapNotNull { doc -> doc.toObject(UserProfile::class.java)?.copy(id = doc.id) }
                .filter { profile ->
                    profile.id != me && (profile.effectiveFriendId.equals(query, ignoreCase = true) ||
                        profile.displayName.contains(query, ignoreCase = true) ||
                        profile.username.contains(query, ignoreCase = true))
                }
        } catch (e: Exception) {
            // Logged and rethrown here because write returns Unit and this search returns a list.
            handleFirestoreError(e, OperationType.LIST, "users")
            throw e
        }
    }

    suspend fun markNotificationAsRead(notificationId: String) {
        val docRef = notificationDoc(notificationId)
        // update fails if the notification document no longer exists.
        write(OperationType.UPDATE, docRef.path) { docRef.update("isRead", true).await() }
    }

    suspend fun markAllNotificationsAsRead() {
        val notifications = userDoc(requireUserId()).collection("notifications")
        write(OperationType.UPDATE, notifications.path) {
            // Only unread documents are fetched, and each one is updated on its own; a failure
            // stops the loop, and notifications already updated stay read.
            notifications.whereEqualTo("isRead", false).get().await().documents.forEach { doc ->
                doc.reference.update("isRead", true).await()
            }
        }
    }

    suspend fun deleteNotification(notificationId: String) {
        val docRef = notificationDoc(notificationId)
        write(OperationType.DELETE, docRef.path) { docRef.delete().await() }
    }

    suspend fun submitReport(
        reportedUid: String,
        reportedName: String,
        reason: String?,
        notes: String,
        chatId: String? = null,
        messageId: String? = null
    ) {
        val me = requireUserId()
        write(OperationType.CREATE, "reports") {
            // A null reason is stored as an empty string, while absent chatId and messageId are
            // stored as null fields.
            db.collection("reports").add(
                hashMapOf(
                    "reporterId" to me,
                    "reporterName" to Firebase.auth.currentUser?.displayName.orEmpty(),
                    "reportedUserId" to reportedUid,
                    "reportedUserName" to reportedName,
                    "reason" to reason.orEmpty(),
                    "description" to notes,
                    "chatId" to chatId,
                    "messageId" to messageId,
                    "status" to "Submitted",
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    // Stores the profile at users/{uid} with all three id fields set to that uid.
    suspend fun saveUserProfile(profile: UserProfile) {
        // A profile whose effective user id is blank is saved under the signed-in user's uid.
        val uid = profile.effectiveUserId.ifBlank { requireUserId() }
        val docRef = userDoc(uid)
        write(OperationType.WRITE, docRef.path) {
            // merge keeps stored fields that UserProfile does not map, and the copy makes id,
            // userId and uid agree with the document id.
            docRef.set(profile.copy(id = uid, userId = uid, uid = uid), SetOptions.merge()).await()
        }
    }

    private suspend fun updateProfileFields(docRef: DocumentReference, fields: Map<String, Any?>) {
        write(OperationType.UPDATE, docRef.path) {
            // set with merge creates the document when it is missing, which update would refuse to
            // do; every call also stamps updatedAt.
            docRef.set(fields + ("updatedAt" to FieldValue.serverTimestamp()), SetOptions.merge()).await()
        }
    }

    /**
     * Merges the setup screen's values into users/{uid}, with the "RNV-" friend code the other
     * profile writers give.
     */
    suspend fun createOrUpdateUserProfile(
        uid: String,
        email: String,
        displayName: String,
        username: String,
        avatarUrl: String?,
        coverUrl: String?,
        bio: String,
        status: String
    ) {
        // Uses the last four characters of the uid, uppercased, so a uid ending in x9kq gives
        // RNV-X9KQ; a uid shorter than four characters is used whole.
        val friendCode = "RNV-${uid.takeLast(4).uppercase()}"
        val fields = mutableMapOf<String, Any?>(
            "id" to uid,
            "userId" to uid,
            "uid" to uid,
            "email" to email,
            "displayName" to displayName,
            "username" to username,
            "bio" to bio,
            "status" to status,
            "friendCode" to friendCode,
            "friendId" to friendCode
        )
        // A null avatar or cover leaves the stored value untouched under merge; a given avatar is
        // written to both avatarUrl and photoURL.
        avatarUrl?.let { fields["avatarUrl"] = it; fields["photoURL"] = it }
        coverUrl?.let { fields["coverUrl"] = it }
        updateProfileFields(userDoc(uid), fields)
    }

    /**
     * whereEqualTo matches the exact, case-sensitive username. The excludeUid document is skipped
     * so a user keeping their own name is not reported as taken.
     */
    suspend fun isUsernameTaken(username: String, excludeUid: String): Boolean {
        return try {
            db.collection("users").whereEqualTo("username", username).get().await()
                .documents.any { it.id != excludeUid }
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.LIST, "users")
            throw e
        }
    }

    suspend fun updateUsername(uid: String, username: String) = updateProfileFields(userDoc(uid), mapOf("username" to username))

    suspend fun updateDisplayName(uid: String, name: String) = updateProfileFields(userDoc(uid), mapOf("displayName" to name))

    suspend fun updateBio(uid: String, bio: String) = updateProfileFields(userDoc(uid), mapOf("bio" to bio))

    // The third argument is "" at its only call and is not stored.
    suspend fun updateAvatarUrl(uid: String, url: String, third: String) =
        updateProfileFields(userDoc(uid), mapOf("avatarUrl" to url, "photoURL" to url, "photoUpdatedAt" to FieldValue.serverTimestamp()))

    /**
     * Wraps every exception from the upload or from the Base64 fallback into a failed Result
     * instead of throwing.
     */
    suspend fun uploadProfilePicture(uid: String, uri: Uri, context: Context): Result<String> =
        runCatching { uploadProfileImage(uid, uri, context) }

    /**
     * Uploads the picked image to Storage at profile_images/{uid}.jpg and returns its URL; falls
     * back to a compressed Base64 image.
     */
    suspend fun uploadProfileImage(uid: String, uri: Uri, context: Context): String {
        try {
            // One fixed path per uid, so each upload replaces the previous image.
            val storageRef = Firebase.storage.reference.child("profile_images/$uid.jpg")
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // A null stream or zero bytes skips Storage without any exception or log and goes
            // straight to the fallback.
            if (bytes != null && bytes.isNotEmpty()) {
                val metadata = storageMetadata { contentType = "image/jpeg" }
                storageRef.putBytes(bytes, metadata).await()
                return storageRef.downloadUrl.await().toString()
            }
        } catch (e: Exception) {
            // Any Storage failure is only logged as a warning; the caller sees an error only if
            // the fallback also fails.
            Log.w("UserRepository", "Storage upload fallback: ${e.message}")
        }
        val base64 = ImageUtils.compressUriToBase64(context, uri, 1000, 80)
        if (base64.isNullOrBlank()) {
            throw IllegalStateException("Failed to process profile image")
        }
        // The return value is either a download URL or the Base64 text, and callers store
        // whichever comes back.
        return base64
    }

    /**
     * These setters act on the signed-in user's document and throw when nobody is signed in.
     */
    suspend fun updateAccentColor(hex: String) = updateProfileFields(userDoc(requireUserId()), mapOf("accentColor" to hex))

    suspend fun updateConnectionAlerts(enabled: Boolean) = updateProfileFields(userDoc(requireUserId()), mapOf("connectionAlerts" to enabled))

    suspend fun updateThemeMode(mode: String) = updateProfileFields(userDoc(requireUserId()), mapOf("themeMode" to mode))

    suspend fun updateMessageSound(key: String) = updateProfileFields(userDoc(requireUserId()), mapOf("messageSound" to key))

    suspend fun updateFriendRequestSound(key: String) = updateProfileFields(userDoc(requireUserId()), mapOf("friendRequestSound" to key))

    // Removes each friendship on both sides, then deletes the profile document and the auth user.
    suspend fun deleteAccount() {
        val user = Firebase.auth.currentUser ?: throw IllegalStateException("User must be signed in")
        // Each friend is removed through deleteFriend, each in its own write; a failure stops the
        // loop and leaves the later friendships in place.
        userDoc(user.uid).collection("friends").get().await().documents.forEach { deleteFriend(it.id) }
        val docRef = userDoc(user.uid)
        write(OperationType.DELETE, docRef.path) {
            // The profile document is deleted before the auth user; if FirebaseAuth refuses the
            // delete, for example because the sign-in is not recent, the profile is already gone.
            docRef.delete().await()
            user.delete().await()
        }
    }
}
