// In-memory stand-in for Cloud Firestore: queries, collection and document references over FirebaseFirestore's store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.UUID

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    /** A null [value] matches a field that is present and null. */
    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = ClassMapper.encode(value)
        // Values are compared with equals, so a stored Long 1 does not match a Double 1.0, though
        // Firestore compares numbers by value.
        return copy(filters = filters + { it.containsKey(field) && it[field] == wanted })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = ClassMapper.encode(value)
        return copy(filters = filters + { (it[field] as? List<*>)?.contains(wanted) == true })
    }

    /** Documents without the field are left out. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query = copy(limit = limit)

    /**
     * The task is already complete when returned, whereas Firestore's completes asynchronously.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ it.substringBeforeLast('/') == collectionPath }, ::run, listener)

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit,
    ) = Query(firestore, collectionPath, filters, orders, limit)

    private fun run(): QuerySnapshot {
        val matching = firestore.readCollection(collectionPath)
            .filter { (_, fields) -> filters.all { it(fields) } && orders.all { fields.containsKey(it.first) } }
        // Ties, and a query with no orderBy, go by document id (in the direction of the last orderBy).
        val byId = orders.lastOrNull()?.second ?: Direction.ASCENDING
        val sorted = matching.sortedWith { a, b ->
            for ((field, direction) in orders) {
                val c = compareStored(a.second[field], b.second[field])
                if (c != 0) return@sortedWith if (direction == Direction.ASCENDING) c else -c
            }
            if (byId == Direction.ASCENDING) a.first.compareTo(b.first) else b.first.compareTo(a.first)
        }
        return QuerySnapshot((if (limit != null) sorted.take(limit.toInt()) else sorted).map { (id, fields) ->
            DocumentSnapshot(DocumentReference(firestore, "$collectionPath/$id"), fields)
        })
    }

    private fun compareStored(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) {
            null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; is List<*> -> 5; else -> 6
        }
        val byType = rank(a).compareTo(rank(b))
        if (byType != 0) return byType
        // Two lists, or two maps, compare as equal here, whereas Firestore compares lists element
        // by element and maps entry by entry.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {

    val id: String get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, FirebaseFirestore.checkPath("$path/$documentPath", odd = false))

    /** Stores [data] under a new random id. */
    fun add(data: Any): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString().replace("-", "").take(20))
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, FirebaseFirestore.checkPath("$path/$collectionPath", odd = true))

    /** Replaces the whole document with [data] (a Map or a model object). */
    fun set(data: Any): Task<Void> {
        val fields = fieldsOf(data)
        return write { _, now -> apply(null, fields, now, deep = false) }
    }

    /** With SetOptions.merge(), only the given fields change (nested maps are merged too). */
    fun set(data: Any, options: SetOptions): Task<Void> {
        val fields = fieldsOf(data)
        return write { old, now -> apply(if (options.merge) old else null, fields, now, deep = options.merge) }
    }

    /** Changes the given fields of an existing document; fails with NOT_FOUND when there is none. */
    fun update(data: Map<String, Any?>): Task<Void> {
        // A dotted key such as "a.b" becomes a top-level field of that name here, whereas
        // Firestore's update treats it as a path to field b inside map a.
        val fields = fieldsOf(data)
        return write { old, now ->
            apply(old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND), fields, now, deep = false)
        }
    }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = write { _, _ -> null }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ it == path }, ::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(this, firestore.read(path))

    private fun write(change: (Map<String, Any?>?, Timestamp) -> Map<String, Any?>?): Task<Void> = try {
        // The write is applied before returning, whereas Firestore completes the task only once
        // the server acknowledges it.
        firestore.write(path, change)
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    @Suppress("UNCHECKED_CAST")
    private fun fieldsOf(data: Any): Map<String, Any?> = ClassMapper.encode(data) as? Map<String, Any?>
        ?: throw IllegalArgumentException("Document data must be a map or an object, not ${data.javaClass.name}")

    /** Writes [fields] over [old], resolving FieldValue sentinels against the values they replace. */
    private fun apply(old: Map<String, Any?>?, fields: Map<String, Any?>, now: Timestamp, deep: Boolean): Map<String, Any?> {
        val out = LinkedHashMap(old.orEmpty())
        for ((key, value) in fields) {
            out[key] = resolve(out[key], value, now, deep)
        }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    private fun resolve(old: Any?, value: Any?, now: Timestamp, deep: Boolean): Any? = when (value) {
        FieldValue.serverTimestamp() -> now
        is FieldValue.ArrayUnion -> value.elements.fold((old as? List<Any?>).orEmpty()) { list, e -> if (e in list) list else list + e }
        is Map<*, *> -> apply(if (deep) old as? Map<String, Any?> else null, value as Map<String, Any?>, now, deep)
        else -> value
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "DocumentReference($path)"
}
