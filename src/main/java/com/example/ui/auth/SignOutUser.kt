// Signs the user out of Firebase, clears the saved credential state and hands on to onSignOut.
package com.example.ui.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun signOutUser(
    context: Context,
    credentialManager: CredentialManager,
    onSignOut: () -> Unit,
    scope: CoroutineScope,
) {
    Firebase.auth.signOut()
    // A failure to clear the credential state is only logged, so it never stops the sign-out.
    scope.launch {
        try {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: Exception) {
            Log.w("Auth", "Clearing credential state failed: ${e.message}")
        }
    }
    onSignOut()
}
