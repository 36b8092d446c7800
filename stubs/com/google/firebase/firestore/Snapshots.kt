// In-memory stand-in for Cloud Firestore: document and query snapshots, read from the store at one moment.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Collections

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {

    val id: String get() = reference.id

    /** The stored fields, or null when the document does not exist. */
    val data: Map<String, Any?>? get() = fields?.let { Collections.unmodifiableMap(it) }

    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { ClassMapper.toObject(it, valueType) }

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.fields == fields

    override fun hashCode() = 31 * reference.hashCode() + fields.hashCode()
}

inline fun <reified T> DocumentSnapshot.toObject(): T? = toObject(T::class.java)

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val isEmpty: Boolean get() = documents.isEmpty()

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents

    override fun hashCode() = documents.hashCode()
}
