// In-memory stand-in for Firebase Realtime Database: one process-wide JSON tree, with value listeners.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.CallbackQueue
import com.google.firebase.Firebase
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.database: FirebaseDatabase get() = FirebaseDatabase.getInstance()

class FirebaseDatabase private constructor() {

    // The whole tree; every write builds a new one, so a snapshot never changes. This client is always
    // connected, and its clock is the server's.
    private var root: Map<String, Any?> = mapOf(".info" to mapOf("connected" to true, "serverTimeOffset" to 0L))
    private val registrations = CopyOnWriteArrayList<Registration>()
    internal val onDisconnectWrites = HashMap<String, Any?>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun read(path: List<String>): Any? = synchronized(this) {
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
    }

    internal fun write(path: List<String>, value: Any?) {
        synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            root = (setAt(root, path, encode(value, System.currentTimeMillis())) as Map<String, Any?>?).orEmpty()
        }
        registrations.filter { it.path.startsWith(path) || path.startsWith(it.path) }.forEach { it.fire() }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        Registration(path, listener).also { registrations += it; it.fire() }
    }

    internal fun stopListening(path: List<String>, listener: ValueEventListener) {
        registrations.filter { it.path == path && it.listener === listener }.forEach {
            it.removed = true
            registrations.remove(it)
        }
    }

    private fun setAt(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val children = LinkedHashMap((node as? Map<*, *>).orEmpty())
        val child = setAt(children[path[0]], path.drop(1), value)
        if (child == null) children.remove(path[0]) else children[path[0]] = child
        return children.ifEmpty { null }
    }

    /** Stored values are Boolean, Long, Double, String and maps; null and empty maps are no value. */
    private fun encode(value: Any?, now: Long): Any? = when (value) {
        ServerValue.TIMESTAMP -> now
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        null, is Boolean, is String -> value
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> encode(v, now)?.let { k.toString() to it } }.toMap().ifEmpty { null }
        else -> throw IllegalArgumentException("Cannot store a ${value.javaClass.name} in the database")
    }

    private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix

    /** Calls its listener at once and after every write that changes the value at [path], until removed. */
    private inner class Registration(val path: List<String>, val listener: ValueEventListener) {
        @Volatile var removed = false
        private var last: Any? = null
        private var delivered = false

        /**
         * Callbacks run on the writing thread through CallbackQueue; Realtime Database delivers
         * them on the main thread.
         */
        fun fire() = CallbackQueue.post {
            if (!removed) {
                val value = read(path)
                if (!delivered || value != last) {
                    delivered = true
                    last = value
                    listener.onDataChange(DataSnapshot(value))
                }
            }
        }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {

    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    /** Replaces the value here (null removes it); ServerValue.TIMESTAMP becomes the current time. */
    fun setValue(value: Any?): Task<Void> {
        // Any path is writable here, even under .info, which Realtime Database rejects; lists and
        // model objects are refused with IllegalArgumentException, while Realtime Database stores
        // them.
        database.write(path, value)
        return Tasks.forResult(null)
    }

    fun onDisconnect(): OnDisconnect = OnDisconnect(database, path.joinToString("/"))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.stopListening(path, listener)
}

/** A write kept for when the connection drops; the local store never disconnects, so it is only stored. */
class OnDisconnect internal constructor(private val database: FirebaseDatabase, private val path: String) {

    fun setValue(value: Any?): Task<Void> {
        synchronized(database) { database.onDisconnectWrites[path] = value }
        return Tasks.forResult(null)
    }

    fun cancel(): Task<Void> {
        synchronized(database) { database.onDisconnectWrites.remove(path) }
        return Tasks.forResult(null)
    }
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

/** Never raised here: the local store grants every read. */
class DatabaseError internal constructor(val message: String)

class DataSnapshot internal constructor(val value: Any?) {

    fun exists(): Boolean = value != null

    fun child(path: String): DataSnapshot =
        DataSnapshot(FirebaseDatabase.split(path).fold(value) { node, key -> (node as? Map<*, *>)?.get(key) })

    /** Reads the value as [valueType]; Long::class.java and Boolean::class.java are the primitive classes. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        val fail = { IllegalArgumentException("Failed to convert a ${v.javaClass.name} to ${valueType.name}") }
        // Other classes are only cast, never built from a map by a class mapper as Realtime
        // Database does, so model classes fail here.
        return when (valueType) {
            java.lang.Long.TYPE, java.lang.Long::class.java -> (v as? Number ?: throw fail()).toLong()
            java.lang.Integer.TYPE, java.lang.Integer::class.java -> (v as? Number ?: throw fail()).toInt()
            java.lang.Double.TYPE, java.lang.Double::class.java -> (v as? Number ?: throw fail()).toDouble()
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> v as? Boolean ?: throw fail()
            String::class.java -> v as? String ?: throw fail()
            else -> if (valueType.isInstance(v)) v else throw fail()
        } as T
    }
}
