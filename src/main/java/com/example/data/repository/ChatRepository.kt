/*
 * Stores and reads one-to-one chats in Firestore. Each chat lives in a "chats" document keyed by
 * the sorted pair of user IDs, and its messages sit in a "messages" subcollection under it.
 * Sending checks for a block first, then upserts the chat, adds the message and rewrites the
 * chat's last-message snippet. Editing and deleting recompute that snippet from the newest
 * messages. Per-user clearing and settings live apart from the chat, under
 * users/<uid>/chatSettings/<peerUid>, and live updates come through callbackFlow wrappers around
 * snapshot listeners. Every method shares the single db instance.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.data.FirestoreProvider
import com.example.data.OperationType
import com.example.data.handleFirestoreError
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.StickerCatalogue
import com.example.ui.util.ImageUtils
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.storage
import com.google.firebase.storage.storageMetadata
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

class ChatRepository(
    internal val db: FirebaseFirestore
) {
    /**
     * Resolves the Firestore instance through FirestoreProvider for the given context and then
     * delegates to the primary constructor.
     */
    constructor(context: Context) : this(FirestoreProvider.get(context))

    /**
     * Throws IllegalStateException when nobody is signed in, so the callers that use it fail
     * before any Firestore read or write.
     */
    private fun requireUserId(): String {
        return Firebase.auth.currentUser?.uid
            ?: throw IllegalStateException("User must be signed in with Google")
    }

    /**
     * Ordering the IDs by string comparison makes the result independent of argument order:
     * ("bob","amy") and ("amy","bob") both give "amy_bob".
     */
    fun getChatId(uid1: String, uid2: String): String {
        return if (uid1 < uid2) "${uid1}_${uid2}" else "${uid2}_${uid1}"
    }

    /**
     * Ensures a private chat document exists with merged member metadata.
     */
    suspend fun createChatRoomIfNotExists(otherUserId: String) {
        // This runs outside the try block, so a missing sign-in throws straight to the caller
        // instead of going to handleFirestoreError.
        val currentUid = requireUserId()
        val chatId = getChatId(currentUid, otherUserId)
        val docRef = db.collection("chats").document(chatId)
        try {
            val data = hashMapOf(
                "members" to listOf(currentUid, otherUserId),
                "createdAt" to FieldValue.serverTimestamp()
            )
            // An existing chat keeps its original createdAt, because a merge would otherwise
            // overwrite it with a new server time. The existence read and the write are not in one
            // transaction.
            if (docRef.get().await().exists()) data.remove("createdAt")
            // The merge replaces "members" with this two-element list and leaves every other
            // field, such as the snippet, untouched.
            docRef.set(data, SetOptions.merge()).await()
        } catch (e: Exception) {
            // This method does not rethrow after the handler, unlike sendMessage and the edit and
            // delete methods.
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
        }
    }

    /**
     * Emits the whole list of chats containing userId on every snapshot, sorted by
     * ChatRoomLastActivityComparator, until the collector cancels.
     */
    fun observeUserChats(userId: String): Flow<List<ChatRoom>> = callbackFlow {
        val listener = db.collection("chats")
            .whereArrayContains("members", userId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // A listener error produces an empty list rather than closing the flow, so
                    // collectors cannot tell it apart from having no chats.
                    handleFirestoreError(error, OperationType.LIST, "chats")
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Documents that fail to map are dropped, and the Firestore document ID is copied
                // into the model's id.
                val list = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(ChatRoom::class.java)?.copy(id = doc.id)
                } ?: emptyList()
                trySend(list.sortedWith(ChatRoomLastActivityComparator()))
            }
        // Suspends until cancellation and then removes the listener, so Firestore stops delivering
        // snapshots once nobody collects.
        awaitClose { listener.remove() }
    }

    /**
     * Uploads chat image to Storage when available; falls back to a compressed Base64 image.
     */
    suspend fun uploadChatImage(chatId: String, imageUri: Uri, context: Context): String {
        // A fresh random UUID names the Storage object, so each call writes a separate file.
        val messageId = UUID.randomUUID().toString()
        return uploadChatImage(chatId, messageId, imageUri, context)
    }

    suspend fun uploadChatImage(chatId: String, messageId: String, imageUri: Uri, context: Context): String {
        try {
            // The object path is chat_images/<chatId>/<messageId>.jpg, so reusing a messageId
            // overwrites the earlier upload.
            val storageRef = Firebase.storage.reference.child("chat_images/$chatId/$messageId.jpg")
            // openInputStream may return null. Null or empty bytes skip the upload with no
            // exception and fall through to the Base64 path.
            val bytes = context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
            if (bytes != null && bytes.isNotEmpty()) {
                val metadata = storageMetadata { contentType = "image/jpeg" }
                storageRef.putBytes(bytes, metadata).await()
                return storageRef.downloadUrl.await().toString()
            }
        } catch (e: Exception) {
            // Any failure in reading, uploading or fetching the download URL is only logged, and
            // the method continues with the Base64 fallback.
            Log.w("ChatRepository", "Storage upload fallback: ${e.message}")
        }
        // The caller therefore receives either a Storage download URL or a Base64 string, and must
        // handle both forms.
        val base64 = ImageUtils.compressUriToBase64(context, imageUri, 1000, 80)
        // The method fails only when both the upload and the compression produce nothing usable.
        if (base64.isNullOrBlank()) {
            throw IllegalStateException("Failed to process chat image")
        }
        return base64
    }

    /**
     * Checks six documents in order and stops at the first that exists: uid1's "blockedUsers" and
     * "blocked" entries for uid2, then the reverse, then "blocks" under both ID orderings. A blank
     * ID returns false with no reads at all.
     */
    suspend fun checkIsBlockedBidirectional(uid1: String, uid2: String): Boolean {
        if (uid1.isBlank() || uid2.isBlank()) return false
        return try {
            val docMe = db.collection("users").document(uid1).collection("blockedUsers").document(uid2).get().await()
            if (docMe.exists()) return true
            val docMeLegacy = db.collection("users").document(uid1).collection("blocked").document(uid2).get().await()
            if (docMeLegacy.exists()) return true
            val docPeer = db.collection("users").document(uid2).collection("blockedUsers").document(uid1).get().await()
            if (docPeer.exists()) return true
            val docPeerLegacy = db.collection("users").document(uid2).collection("blocked").document(uid1).get().await()
            if (docPeerLegacy.exists()) return true
            val root1 = db.collection("blocks").document("${uid1}_${uid2}").get().await()
            if (root1.exists()) return true
            val root2 = db.collection("blocks").document("${uid2}_${uid1}").get().await()
            root2.exists()
        } catch (_: Exception) {
            // Any read error returns true, so a failed check is treated the same as a block.
            true
        }
    }

    /**
     * Sends a message and updates the parent chat metadata.
     */
    suspend fun sendMessage(
        chatId: String,
        recipientId: String,
        senderName: String,
        text: String,
        imageUrl: String? = null,
        replyToMessageId: String? = null,
        messageType: String = if (imageUrl.isNullOrBlank()) "text" else "image",
        stickerId: String? = null,
        stickerAssetReference: String? = null
    ) {
        // A missing sign-in throws here, before the block check and outside the error handler.
        val currentUid = requireUserId()
        val trimmedText = text.trim()
        // Any one of the three signals makes the message a sticker, even if messageType says
        // "text".
        val isSticker = messageType.equals("sticker", ignoreCase = true) ||
            !stickerId.isNullOrBlank() ||
            !stickerAssetReference.isNullOrBlank()
        // Nothing is written and no error is raised when there is nothing to send. For example,
        // text "   " with no image and no sticker trims to "" and returns here.
        if (trimmedText.isEmpty() && imageUrl.isNullOrBlank() && !isSticker) return
        // Runs before any write, so a blocked pair, or one whose check failed, never creates a
        // chat document.
        if (checkIsBlockedBidirectional(currentUid, recipientId)) {
            throw IllegalStateException("Messaging is unavailable because this conversation is blocked.")
        }
        val members = listOf(currentUid, recipientId)
        val chatRef = db.collection("chats").document(chatId)
        val messagesRef = chatRef.collection("messages")

        try {
            // This uses the same createdAt preservation as createChatRoomIfNotExists.
            val chatExists = chatRef.get().await().exists()
            chatRef.set(
                hashMapOf(
                    "members" to members,
                    "createdAt" to FieldValue.serverTimestamp()
                ).apply { if (chatExists) remove("createdAt") },
                SetOptions.merge()
            ).await()

            // The stored type is recomputed from the content: messageType "image" with a null
            // imageUrl and no sticker is stored as "text".
            val actualMessageType = when {
                isSticker -> "sticker"
                !imageUrl.isNullOrBlank() -> "image"
                else -> "text"
            }
            // readAt is written explicitly as null because markMessagesAsRead queries on readAt ==
            // null. deliveredAt is stamped at send time.
            val messageData = hashMapOf<String, Any?>(
                "senderId" to currentUid,
                "senderName" to senderName.ifEmpty { "Ronova User" },
                "receiverId" to recipientId,
                "messageType" to actualMessageType,
                "text" to trimmedText,
                "memberUids" to members,
                "status" to "sent",
                "isDeleted" to false,
                "deletedFor" to emptyList<String>(),
                "createdAt" to FieldValue.serverTimestamp(),
                "deliveredAt" to FieldValue.serverTimestamp(),
                "readAt" to null
            )
            if (isSticker) {
                // Only null triggers the fallbacks, so an empty stickerId is stored as given. A
                // missing ID is looked up from the asset reference and otherwise defaults to
                // "sticker", and a missing reference defaults to "".
                val resolvedStickerId = stickerId ?: StickerCatalogue.getById(stickerAssetReference)?.id ?: "sticker"
                val resolvedAssetRef = stickerAssetReference ?: StickerCatalogue.getUrlById(stickerId) ?: ""
                messageData["stickerId"] = resolvedStickerId
                messageData["stickerAssetReference"] = resolvedAssetRef
                // Stickers always store a null imageUrl, even when an imageUrl argument was
                // passed.
                messageData["imageUrl"] = null
            } else if (!imageUrl.isNullOrBlank()) {
                messageData["imageUrl"] = imageUrl
            }
            if (!replyToMessageId.isNullOrBlank()) {
                messageData["replyToMessageId"] = replyToMessageId
            }
            // add assigns an automatic document ID, which the caller does not get back.
            messagesRef.add(messageData).await()

            // Stickers show "Sticker", an image with a caption shows the caption, and an image
            // without one shows "Photo".
            val snippet = when {
                actualMessageType == "sticker" -> "Sticker"
                trimmedText.isNotEmpty() -> trimmedText
                else -> "Photo"
            }
            // This write is separate from the message add and is not batched with it, so the
            // message is already stored if this one throws.
            chatRef.set(
                mapOf(
                    "members" to members,
                    "lastMessage" to snippet,
                    "lastMessageSenderId" to currentUid,
                    "lastMessageSenderName" to senderName.ifEmpty { "Ronova User" },
                    "lastMessageTimestamp" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()
        } catch (e: Exception) {
            // The error goes to the handler with the messages path and is then rethrown to the
            // caller.
            handleFirestoreError(e, OperationType.CREATE, messagesRef.path)
            throw e
        }
    }

    /**
     * Processes at most 50 matches per call. The equality-on-null query matches only documents
     * whose readAt field exists and is null, which sendMessage guarantees.
     */
    suspend fun markMessagesAsRead(chatId: String, currentUserId: String) {
        try {
            val messagesRef = db.collection("chats").document(chatId).collection("messages")
            val unread = messagesRef
                .whereEqualTo("receiverId", currentUserId)
                .whereEqualTo("readAt", null)
                .limit(50)
                .get()
                .await()
            // Updates run one at a time. The first failure stops the rest and is swallowed by the
            // catch below.
            unread.documents.forEach { doc ->
                doc.reference.update(
                    mapOf(
                        "status" to "seen",
                        "readAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
        } catch (_: Exception) {
            // Non-fatal for read receipts
        }
    }

    /**
     * Updates message text and refreshes parent chat snippet.
     */
    suspend fun updateMessage(chatId: String, messageId: String, newText: String) {
        val trimmed = newText.trim()
        // A blank edit or an empty ID is ignored silently and is never treated as a delete.
        if (trimmed.isEmpty() || messageId.isEmpty()) return
        val chatRef = db.collection("chats").document(chatId)
        val docRef = chatRef.collection("messages").document(messageId)
        try {
            // A Firestore update fails on a missing document, and that error is then passed to the
            // handler and rethrown.
            docRef.update(
                mapOf(
                    "text" to trimmed,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            // Only an edit of the chat's latest message changes the chat list snippet.
            val latestId = chatRef.collection("messages").orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(1).get().await().documents.firstOrNull()?.id
            // The snippet is rewritten only when the edited message is the newest by createdAt, so
            // edits to older messages leave the chat list unchanged.
            if (latestId == messageId) chatRef.set(
                mapOf(
                    "lastMessage" to trimmed,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docRef.path)
            throw e
        }
    }

    /**
     * Marks a message deleted for everyone, hides it for the current user, or hard-deletes it,
     * then, unless it was only hidden, refreshes the parent chat snippet.
     */
    suspend fun deleteMessage(
        chatId: String,
        messageId: String,
        deleteForEveryone: Boolean = true,
        currentUserId: String = ""
    ) {
        // An empty ID returns without touching Firestore.
        if (messageId.isEmpty()) return
        val chatRef = db.collection("chats").document(chatId)
        val docRef = chatRef.collection("messages").document(messageId)
        try {
            // There are three modes. Everyone gets a soft delete with placeholder text and no
            // image. A non-blank user ID only hides the message for that user. A false flag with a
            // blank ID hard-deletes the document.
            if (deleteForEveryone) {
                docRef.update(
                    mapOf(
                        "isDeleted" to true,
                        "text" to "This message was deleted",
                        "imageUrl" to null,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else if (currentUserId.isNotBlank()) {
                // arrayUnion adds the ID only if it is absent, so hiding the same message twice
                // stores it once.
                docRef.update(
                    mapOf(
                        "deletedFor" to FieldValue.arrayUnion(currentUserId)
                    )
                ).await()
                // The chat snippet is shared by both members, so hiding a message for one keeps it.
                return
            } else {
                docRef.delete().await()
            }

            // Only the 20 newest messages are considered. If none of them qualifies, the snippet
            // is cleared even when older messages remain.
            val remaining = chatRef.collection("messages")
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(20)
                .get()
                .await()
            val messages = remaining.documents.mapNotNull { doc ->
                doc.toObject(ChatMessage::class.java)?.copy(id = doc.id)
            }
            // Messages hidden for this user are skipped, and so are deleted messages whose text
            // differs from the placeholder. Soft-deleted messages that keep the placeholder still
            // qualify.
            val latestVisible = messages.firstOrNull { message ->
                val hiddenForUser = currentUserId.isNotBlank() && message.deletedFor.contains(currentUserId)
                val deletedVisible = message.isDeleted && message.text != "This message was deleted"
                !hiddenForUser && !deletedVisible
            }
            // The sender fields are cleared here, but lastMessageTimestamp is left as it was.
            if (latestVisible == null) {
                chatRef.set(
                    mapOf(
                        "lastMessage" to "",
                        "lastMessageSenderId" to "",
                        "lastMessageSenderName" to "",
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                ).await()
                return
            }
            val snippet = when {
                // A qualifying soft-deleted message shows "Message deleted" rather than its
                // placeholder text.
                latestVisible.isDeleted || latestVisible.text == "This message was deleted" -> "Message deleted"
                latestVisible.isSticker -> "Sticker"
                !latestVisible.text.isNullOrBlank() -> latestVisible.text
                else -> "Photo"
            }
            // The timestamp is the chosen message's own createdAt, so deleting the newest message
            // moves the chat back to the previous message's time. The server time is used only
            // when createdAt is null.
            chatRef.set(
                mapOf(
                    "lastMessage" to snippet,
                    "lastMessageSenderId" to latestVisible.senderId,
                    "lastMessageSenderName" to latestVisible.senderName,
                    "lastMessageTimestamp" to (latestVisible.createdAt ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, docRef.path)
            throw e
        }
    }

    /**
     * Clears chat for current user only by setting per-user clear timestamp.
     */
    suspend fun clearChat(chatId: String, currentUserId: String, peerUid: String) {
        // chatRef is used only for the error path. Messages are never removed here, and blank IDs
        // make the call a no-op.
        val chatRef = db.collection("chats").document(chatId)
        try {
            if (currentUserId.isNotBlank() && peerUid.isNotBlank()) {
                val chatSettingsRef = db.collection("users").document(currentUserId)
                    .collection("chatSettings")
                    .document(peerUid)
                chatSettingsRef.set(
                    mapOf(
                        "clearedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                ).await()
            }
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, chatRef.path)
            throw e
        }
    }

    /**
     * Emits this user's settings for the chat with peerUid (such as clearedAt), null while none are stored.
     */
    fun observeChatSettings(userId: String, peerUid: String): Flow<com.example.data.model.ChatSettings?> = callbackFlow {
        // A missing settings document emits null. Listener errors are not handled separately, and
        // a null snapshot also emits null.
        val listener = db.collection("users").document(userId).collection("chatSettings").document(peerUid)
            .addSnapshotListener { snap, _ -> trySend(snap?.toObject(com.example.data.model.ChatSettings::class.java)) }
        awaitClose { listener.remove() }
    }

    /**
     * Deletes the chat document and every message in its messages subcollection.
     */
    suspend fun deleteChat(chatId: String) {
        // Firestore does not delete subcollections along with their parent, so messages are
        // fetched in one query and deleted one by one first. A failure partway leaves the
        // remaining messages and the chat in place and is rethrown.
        val reference = db.collection("chats").document(chatId)
        try {
            // Delete subcollection items first
            val messages = reference.collection("messages").get().await()
            for (doc in messages.documents) {
                doc.reference.delete().await()
            }
            // Delete the parent chat record
            reference.delete().await()
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, reference.path)
            throw e
        }
    }
}
