package com.example.ui.util

import android.util.Log
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * Maps raw technical exceptions to clean, human-readable error messages
 * for display in the UI. Avoids leaking internal details like Firebase
 * references, HTTP codes, or gRPC error names.
 */
fun Throwable.toUserMessage(): String {
    // Logs the full exception with stack trace on every call; only the returned text is generic.
    Log.e("FriendlyErrorMapper", "Caught exception: ${this.message}", this)
    return when (this) {
        // Network / connectivity
        is FirebaseNetworkException ->
            "No internet connection. Please try again."
        is FirebaseFirestoreException -> when (code) {
            // Timeouts are shown as a connection problem too.
            FirebaseFirestoreException.Code.UNAVAILABLE,
            FirebaseFirestoreException.Code.DEADLINE_EXCEEDED ->
                "No internet connection. Please try again."
            FirebaseFirestoreException.Code.PERMISSION_DENIED ->
                "You don't have permission to do that."
            else ->
                "Something went wrong. Please try again."
        }
        // Fall back to matching the message text
        else -> {
            val msg = this.message?.lowercase() ?: ""
            when {
                // Checked before permission, so a message mentioning both maps to the connection
                // text. A null message falls to the generic text.
                msg.contains("network") || msg.contains("offline") ||
                        msg.contains("unable to resolve host") ->
                    "No internet connection. Please try again."
                msg.contains("permission") ->
                    "You don't have permission to do that."
                else ->
                    "Something went wrong. Please try again."
            }
        }
    }
}
