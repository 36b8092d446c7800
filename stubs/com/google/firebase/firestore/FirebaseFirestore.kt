// In-memory stand-in for Cloud Firestore: one process-wide document store, with its snapshot listeners.
package com.google.firebase.firestore

import com.google.firebase.CallbackQueue
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()

class FirebaseFirestore private constructor() {

    // collection path -> document id -> stored fields (each write stores a new map, so snapshots never change)
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val registrations = CopyOnWriteArrayList<Registration<*>>()
    private var lastServerMicros = 0L

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, checkPath(collectionPath, odd = true))

    fun document(documentPath: String): DocumentReference = DocumentReference(this, checkPath(documentPath, odd = false))

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) {
        collections[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/'))
    }

    internal fun readCollection(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        collections[collectionPath]?.map { it.key to it.value }.orEmpty()
    }

    /** Replaces the document at [path] by what [change] makes of it (null deletes it), then tells the listeners. */
    internal fun write(path: String, change: (old: Map<String, Any?>?, now: Timestamp) -> Map<String, Any?>?) {
        synchronized(this) {
            val docs = collections.getOrPut(path.substringBeforeLast('/')) { TreeMap() }
            val id = path.substringAfterLast('/')
            val new = change(docs[id], serverNow())
            if (new == null) docs.remove(id) else docs[id] = new
        }
        registrations.filter { it.affectedBy(path) }.forEach { it.fire() }
    }

    /** Server time for one write: now, but always later than the previous write's. */
    private fun serverNow(): Timestamp {
        // Uses this machine's clock, raised by one microsecond when the clock has not moved on,
        // whereas in Firestore the server sets the time.
        lastServerMicros = maxOf(System.currentTimeMillis() * 1000, lastServerMicros + 1)
        return Timestamp(lastServerMicros / 1_000_000, (lastServerMicros % 1_000_000 * 1000).toInt())
    }

    internal fun <S : Any> listen(affectedBy: (String) -> Boolean, snapshot: () -> S, listener: EventListener<S>): ListenerRegistration =
        Registration(affectedBy, snapshot, listener).also { registrations += it; it.fire() }

    /** Calls its listener at once and after every write that changes what [snapshot] returns, until removed. */
    private inner class Registration<S : Any>(
        val affectedBy: (String) -> Boolean,
        private val snapshot: () -> S,
        private val listener: EventListener<S>,
    ) : ListenerRegistration {
        @Volatile private var removed = false
        private var last: S? = null

        fun fire() = CallbackQueue.post {
            if (!removed) {
                val current = snapshot()
                if (current != last) {
                    last = current
                    // No error is ever passed here, whereas Firestore can call back with a null
                    // value and an error such as PERMISSION_DENIED.
                    listener.onEvent(current, null)
                }
            }
        }

        override fun remove() {
            removed = true
            registrations.remove(this)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        internal fun checkPath(path: String, odd: Boolean): String {
            val segments = path.trim('/').split('/')
            require(path.isNotBlank() && segments.none { it.isEmpty() } && (segments.size % 2 == 1) == odd) {
                "Invalid ${if (odd) "collection" else "document"} path '$path'"
            }
            return segments.joinToString("/")
        }
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
