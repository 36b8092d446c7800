/*
 * Compose effect result that, when disposed, unregisters the held listener from the default
 * Firebase Auth instance.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth

class AuthStateListenerDisposable(private val listener: FirebaseAuth.AuthStateListener) : DisposableEffectResult {
    override fun dispose() {
        Firebase.auth.removeAuthStateListener(listener)
    }
}
