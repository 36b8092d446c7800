package com.example.ui.util

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.database
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages the current user's presence (read/write) and observes peer presence.
 *
 * The current user's presence node is written when the connection comes up, an
 * onDisconnect hook writes the offline (or hidden) state, and a heartbeat refreshes
 * the `heartbeat` timestamp every 30 s while the given scope is active.
 *
 * Staleness checks use `getServerNowMs()`, which corrects the device clock with the
 * offset reported by Firebase's `.info/serverTimeOffset`.
 */
object PresenceManager {

    private var heartbeatJob: Job? = null
    private var connectedListener: ValueEventListener? = null
    private var serverOffsetListener: ValueEventListener? = null
    // The flag of the last startPresence, which setOffline follows.
    private var showOnlineState = true

    // Offset from device clock to server clock (ms), kept up to date by the listener.
    private var serverOffsetMs: Long = 0L

    fun initServerTimeOffset() {
        // One listener serves the whole process.
        if (serverOffsetListener != null) return
        try {
            serverOffsetListener = Firebase.database.getReference(".info/serverTimeOffset")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // A null offset falls back to the uncorrected device clock.
                        serverOffsetMs = snapshot.getValue(Long::class.java) ?: 0L
                    }
                    override fun onCancelled(error: DatabaseError) {}
                })
        } catch (e: Exception) {
            Log.w("PresenceManager", "Could not init serverTimeOffset: ${e.message}")
        }
    }

    /** Returns the current time in Firebase-server-synchronised milliseconds. */
    fun getServerNowMs(): Long = System.currentTimeMillis() + serverOffsetMs

    fun startPresence(uid: String, showOnline: Boolean, scope: CoroutineScope) {
        if (uid.isBlank()) return
        initServerTimeOffset()
        showOnlineState = showOnline

        val db = Firebase.database
        val ref = db.getReference("presence/$uid")
        val connectedRef = db.getReference(".info/connected")

        // Fires again on every reconnect, and the server drops an onDisconnect hook once it has
        // run, so the hook is re-armed here each time. A previous call's listener is removed first.
        connectedListener?.let { connectedRef.removeEventListener(it) }
        connectedListener = connectedRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or null value counts as disconnected.
                val connected = snapshot.getValue(Boolean::class.java) == true
                if (!connected) return

                // With showOnline off, both states are "hidden", so peers never see online or
                // offline for this user.
                val offlineState = if (showOnline) "offline" else "hidden"
                val onlineState  = if (showOnline) "online"  else "hidden"

                // The hook is registered first and the online state is written only once the
                // server has accepted it. If registering fails, nothing claims "online" without an
                // offline write queued behind it.
                ref.onDisconnect().setValue(
                    mapOf("state" to offlineState,
                          "lastChanged" to ServerValue.TIMESTAMP,
                          "heartbeat"   to ServerValue.TIMESTAMP)
                ).addOnSuccessListener {
                    ref.setValue(
                        mapOf("state" to onlineState,
                              "lastChanged" to ServerValue.TIMESTAMP,
                              "heartbeat"   to ServerValue.TIMESTAMP)
                    )
                }
            }
            override fun onCancelled(e: DatabaseError) {}
        })

        // Stops a previous heartbeat so that repeated calls never run two loops at once.
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(30_000L) // 30 s heartbeat — well within the 90 s staleness window.
                try {
                    // Only the timestamp is refreshed. If these writes stop while state stays
                    // "online", readers treat the user as offline once 90 s pass.
                    ref.child("heartbeat").setValue(ServerValue.TIMESTAMP)
                } catch (_: Exception) { }
            }
        }
    }

    fun setOffline(uid: String) {
        if (uid.isBlank()) return
        heartbeatJob?.cancel()
        heartbeatJob = null
        try {
            // The connection listener goes too, so a reconnect cannot write the online state again.
            connectedListener?.let { Firebase.database.getReference(".info/connected").removeEventListener(it) }
            connectedListener = null
            val ref = Firebase.database.getReference("presence/$uid")
            // Cancel the pending onDisconnect hook before writing the offline (or hidden) state.
            ref.onDisconnect().cancel()
            ref.setValue(
                mapOf("state" to if (showOnlineState) "offline" else "hidden",
                      "lastChanged" to ServerValue.TIMESTAMP,
                      "heartbeat"   to ServerValue.TIMESTAMP)
            )
        } catch (_: Exception) { }
    }

    fun observePresence(peerUid: String): Flow<Presence> = callbackFlow {
        // callbackFlow must end in awaitClose. A blank uid emits Offline with no time and stays
        // open until the collector cancels.
        if (peerUid.isBlank()) {
            trySend(Presence.Offline(null))
            awaitClose {}
            return@callbackFlow
        }
        val ref: DatabaseReference = Firebase.database.getReference("presence/$peerUid")
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val state       = snapshot.child("state").getValue(String::class.java)
                val lastChanged = snapshot.child("lastChanged").getValue(Long::class.java)
                val heartbeat   = snapshot.child("heartbeat").getValue(Long::class.java)
                // Use server-synchronised clock for the staleness check.
                trySend(resolvePresence(state, lastChanged, heartbeat, getServerNowMs()))
            }
            // A cancelled read, such as a denied permission, shows as offline with no last-seen
            // time.
            override fun onCancelled(error: DatabaseError) {
                trySend(Presence.Offline(null))
            }
        }
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }
}
