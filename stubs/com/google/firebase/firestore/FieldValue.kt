// In-memory stand-in for Cloud Firestore: FieldValue sentinels, resolved by the store when a write is applied.
package com.google.firebase.firestore

sealed class FieldValue {
    internal object ServerTimestampValue : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue

        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map { ClassMapper.encode(it) })
    }
}
