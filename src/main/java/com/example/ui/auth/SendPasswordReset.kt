/*
 * Sends a Firebase Auth password reset email and reports the outcome through state holders owned
 * by the caller.
 */
package com.example.ui.auth

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

internal suspend fun sendPasswordReset(
    clean: String,
    isSending: MutableState<Boolean>,
    showForgotPasswordDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    dialogError: MutableState<String>,
) {
    try {
        // await() suspends until the task completes and throws on failure, which sends any error
        // to the catch block.
        Firebase.auth.sendPasswordResetEmail(clean).await()
        isSending.value = false
        showForgotPasswordDialog.value = false
        // On success the dialog closes and the confirmation goes to errorMessage rather than
        // dialogError.
        errorMessage.value = "Reset link sent. Check your email."
    } catch (e: Exception) {
        isSending.value = false
        Log.w("Auth", "Password reset failed: " + e.message, e)
        val msg = e.localizedMessage ?: ""
        // Only a case-insensitive "network" match picks the connection message.
        if (msg.contains("network", ignoreCase = true)) {
            dialogError.value = "No internet connection."
        } else {
            dialogError.value = "Could not send reset link. Please verify your email."
        }
    }
}
