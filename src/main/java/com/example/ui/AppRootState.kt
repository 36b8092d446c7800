/*
 * Keeps the app's root auth and permission state in Compose MutableState holders that callers own
 * and pass in, and updates them from Firebase auth. The current user is written by the auth
 * listener, by the success callback given to AuthScreen, and by signOut, all through the private
 * setters.
 */
package com.example.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ui.auth.AuthScreen
import com.example.ui.components.ThemedSnackbarHost
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth

/**
 * This is the only caller of setHasPermissions, so these functions can raise the flag but never
 * lower it.
 */
fun grantPermissions(hasPermissions: MutableState<Boolean>) {
    setHasPermissions(hasPermissions, true)
}

private fun currentUserValue(currentUser: MutableState<FirebaseUser?>): FirebaseUser? {
    return currentUser.value
}

private fun setHasPermissions(hasPermissions: MutableState<Boolean>, value: Boolean) {
    hasPermissions.value = value
}

private fun setCurrentUser(currentUser: MutableState<FirebaseUser?>, value: FirebaseUser?) {
    currentUser.value = value
}

// Keeps the current-user state in sync with Firebase auth while the effect is active.
fun DisposableEffectScope.listenToAuthState(currentUser: MutableState<FirebaseUser?>): DisposableEffectResult {
    val listener = FirebaseAuth.AuthStateListener { 
        // Reads the user from the FirebaseAuth the listener receives, so a signed-out event stores
        // null.
        setCurrentUser(currentUser, it.currentUser) 
    }
    Firebase.auth.addAuthStateListener(listener)
    
    return onDispose {
        // Removes the same listener instance that was added above, since a newly built listener
        // would not match it.
        Firebase.auth.removeAuthStateListener(listener)
    }
}

@Composable
internal fun AppScaffoldContent(
    snackbarHostState: SnackbarHostState,
    currentUser: MutableState<FirebaseUser?>
) {
    Scaffold(
        snackbarHost = { ThemedSnackbarHost(snackbarHostState) }
    ) { _: PaddingValues ->
        val onAuthSuccess = remember { { setCurrentUser(currentUser, Firebase.auth.currentUser) } }
        AuthScreen(onAuthSuccess)
    }
}

fun clearCurrentUser(currentUser: MutableState<FirebaseUser?>) {
    setCurrentUser(currentUser, null)
}

// Signs out of Firebase auth, then clears the local user at once.
fun signOut(currentUser: MutableState<FirebaseUser?>) {
    Firebase.auth.signOut()
    clearCurrentUser(currentUser)
}
