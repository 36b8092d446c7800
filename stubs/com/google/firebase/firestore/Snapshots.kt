// In-memory stand-in for Cloud Firestore: document and query snapshots, read from the store at one moment.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {

    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { ClassMapper.toObject(it, valueType) }

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.fields == fields

    override fun hashCode() = 31 * reference.hashCode() + fields.hashCode()
}

inline fun <reified T> DocumentSnapshot.toObject(): T? = toObject(T::class.java)

/**
 * This QuerySnapshot holds only documents, while Firestore's also gives size, isEmpty, metadata
 * and document changes.
 */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents

    override fun hashCode() = documents.hashCode()
}
