package com.example.data.repository

import com.example.data.repository.UserRepository.BlockStatus
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// ── Block list ─────────────────────────────────────────────────────────────

/**
 * Observes blocks in either direction (myUid <-> peerUid).
 * Emits BlockStatus(blockedByMe, blockedByPeer).
 */
fun UserRepository.observeBlockedStatus(myUid: String, peerUid: String): Flow<BlockStatus> = callbackFlow {
    // Blank ids would build ids like "_peer"; emit the default status and stay open until
    // cancelled.
    if (myUid.isBlank() || peerUid.isBlank()) {
        trySend(BlockStatus())
        awaitClose { /* nothing to clean up */ }
        return@callbackFlow
    }

    var blockedByMe = false
    var blockedByPeer = false

    // Each listener emits the combined state, so every emission reflects both directions' latest
    // known values.
    fun emitState() {
        trySend(BlockStatus(blockedByMe, blockedByPeer))
    }

    // Each direction has its own /blocks doc (blockerId_blockedId). When my
    // outgoing root doc is missing, /users/{myUid}/blockedUsers/{peerUid} is
    // checked as a fallback; blocked-by-peer relies on the root doc alone.
    val myBlockRootDoc = db.collection("blocks").document("${myUid}_$peerUid")
    val peerBlockRootDoc = db.collection("blocks").document("${peerUid}_$myUid")
    val myBlockSubDoc = db.collection("users").document(myUid)
        .collection("blockedUsers").document(peerUid)

    // The error argument is ignored; a null snapshot takes the subcollection fallback path.
    val l1 = myBlockRootDoc.addSnapshotListener { snap, _ ->
        if (snap != null && snap.exists()) {
            blockedByMe = true
            emitState()
        } else {
            // One-shot read, so a change to only the subcollection doc is not observed until the
            // root doc changes again.
            myBlockSubDoc.get()
                .addOnSuccessListener { subSnap ->
                    blockedByMe = subSnap.exists()
                    emitState()
                }
                .addOnFailureListener { blockedByMe = false; emitState() }
        }
    }

    val l2 = peerBlockRootDoc.addSnapshotListener { snap, _ ->
        blockedByPeer = snap != null && snap.exists()
        emitState()
    }

    awaitClose {
        l1.remove()
        l2.remove()
    }
}
