package com.example.data

import android.util.Log

/**
 * Logs a failed Firestore operation and returns; callers decide whether to rethrow.
 */
fun handleFirestoreError(e: Throwable, op: OperationType, path: String) {
    Log.e("Firestore", "$op failed at $path: ${e.message}", e)
}
