// Stand-in for Google sign-in: no Google account service runs here, so every attempt fails and nobody is signed in.
package com.google.firebase.auth

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    fun signIn(context: Context): Task<AuthResult> = Tasks.forException(
        FirebaseAuthException("ERROR_GOOGLE_SIGN_IN_UNAVAILABLE", "Google sign-in is not available on this device.")
    )
}
