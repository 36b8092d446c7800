package com.example.data

// The kind of Firestore operation that failed, for handleFirestoreError's log line.
enum class OperationType {
    GET,
    LIST,
    CREATE,
    WRITE,
    UPDATE,
    DELETE
}
