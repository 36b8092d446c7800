/*
 * Streams a chat's messages oldest first as a Flow, sending a fresh list on every snapshot and
 * leaving out messages the signed-in user deleted for themselves. The listener is removed when
 * collection stops.
 */
package com.example.data.repository

import com.example.data.OperationType
import com.example.data.handleFirestoreError
import com.example.data.model.ChatMessage
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.toObject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun ChatRepository.observeMessages(chatId: String): Flow<List<ChatMessage>> = callbackFlow {
    val path = "chats/$chatId/messages"
    val listener = db.collection("chats").document(chatId).collection("messages")
        .orderBy("createdAt", Query.Direction.ASCENDING)
        .addSnapshotListener { snapshot, e ->
            if (e != null) {
                handleFirestoreError(e, OperationType.LIST, path)
                // After reporting a listener error, an empty list is sent rather than closing the
                // flow, so collectors keep running.
                trySend(emptyList())
                return@addSnapshotListener
            }
            val uid = Firebase.auth.currentUser?.uid.orEmpty()
            // Each message takes its document id, and documents that fail to map are dropped; a
            // null snapshot yields an empty list.
            val messages = snapshot?.documents?.mapNotNull { doc ->
                val message = doc.toObject<ChatMessage>()?.copy(id = doc.id)
                // Hide messages the current user deleted "for me".
                if (message != null && message.deletedFor.contains(uid)) null else message
            } ?: emptyList()
            trySend(messages)
        }
    awaitClose { listener.remove() }
}
