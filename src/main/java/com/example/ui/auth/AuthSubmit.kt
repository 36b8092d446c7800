/*
 * Signs a user in or registers them with Firebase Auth, depending on the auth mode, and reports
 * the outcome through the caller's Compose state. Registration also sets the account's display
 * name and saves a first profile through UserRepository; failures in those two steps are only
 * logged. Every path, success or failure, sets isLoading to false; only success calls
 * onAuthSuccess, and each failure writes a user-facing message to errorMessage instead.
 */
package com.example.ui.auth

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

internal suspend fun submitAuth(
    cleanEmail: String,
    cleanPassword: String,
    onAuthSuccess: () -> Unit,
    context: Context,
    authMode: MutableState<AuthMode>,
    isLoading: MutableState<Boolean>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    errorMessage: MutableState<String>,
) {
    try {
        // Any mode other than LOGIN creates a new account, and each await suspends until Firebase
        // finishes the task or throws.
        val result: AuthResult = if (authMode.value == AuthMode.LOGIN) {
            Firebase.auth.signInWithEmailAndPassword(cleanEmail, cleanPassword).await()
        } else {
            Firebase.auth.createUserWithEmailAndPassword(cleanEmail, cleanPassword).await()
        }
        // Only a new account gets its display name and first profile; a login keeps the saved ones.
        result.user?.takeIf { authMode.value == AuthMode.REGISTER }?.let { user ->
            val fullName = listOf(firstName.value.trim(), lastName.value.trim())
                .filter { it.isNotEmpty() }
                .joinToString(" ")
                .ifEmpty { cleanEmail.substringBefore("@") }
            val profile = UserProfileChangeRequest.Builder()
                .setDisplayName(fullName)
                .build()
            // A failed display-name update only logs a warning, so registration still goes on to
            // save the profile and counts as a success.
            try {
                user.updateProfile(profile).await()
            } catch (e: Exception) {
                Log.w("Auth", "Profile update failed: ${e.message}")
            }
            val userRepo = UserRepository(context)
            // "Ann" and "O'Neil" give "ann_oneil": lowercased, characters outside a-z, 0-9 and
            // underscore dropped, capped at 15. Names that leave only the joining "_" give user_xxxxx.
            val base = "${firstName.value.trim()}_${lastName.value.trim()}".lowercase()
                .replace(Regex("[^a-z0-9_]"), "").take(15)
            // The fallback uses the first five uid characters, lowercased: a uid starting "AbCdE"
            // gives "user_abcde".
            val safeBase = base.takeUnless { it.all { c -> c == '_' } } ?: "user_${user.uid.take(5).lowercase()}"
            // The friend code comes from the last four uid characters, uppercased: a uid ending
            // "x9k2" gives "RNV-X9K2".
            val uniqueUserId = "RNV-${user.uid.takeLast(4).uppercase()}"
            val initialProfile = UserProfile(
                id = user.uid,
                displayName = fullName,
                username = safeBase,
                bio = "Hey there! I am using Ronova.",
                friendCode = uniqueUserId,
                email = cleanEmail,
                accentColor = "#FFA000",
                themeMode = "light"
            )
            // A failed profile save is logged and swallowed, so the new account still reaches
            // onAuthSuccess.
            try {
                userRepo.saveUserProfile(initialProfile)
            } catch (e: Exception) {
                Log.w("Auth", "Firestore initial profile save warning: ${e.message}")
            }
        }
        // Loading is cleared before the callback runs.
        isLoading.value = false
        onAuthSuccess()
    } catch (e: FirebaseAuthUserCollisionException) {
        isLoading.value = false
        // Registering an email that already has an account throws this collision exception.
        errorMessage.value = "This email is already registered. Try logging in."
    } catch (e: FirebaseAuthWeakPasswordException) {
        isLoading.value = false
        errorMessage.value = "Password must be at least 6 characters."
    } catch (e: FirebaseAuthInvalidCredentialsException) {
        isLoading.value = false
        // Invalid credentials are split by error code, so a malformed email gets its own message
        // and a wrong password gets the generic one.
        if (e.errorCode == "ERROR_INVALID_EMAIL") {
            errorMessage.value = "Enter a valid email address."
        } else {
            errorMessage.value = "Email or password is incorrect."
        }
    } catch (e: FirebaseAuthInvalidUserException) {
        isLoading.value = false
        // An unknown or disabled account gets the same text as a wrong password.
        errorMessage.value = "Email or password is incorrect."
    } catch (e: Exception) {
        isLoading.value = false
        Log.w("Auth", "Auth error: ${e.message}", e)
        // A null message becomes empty, which matches no branch and falls through to the generic
        // text.
        val msg = e.localizedMessage ?: ""
        when {
            // Branches are checked in order, so a message that mentions both a network problem and
            // an invalid email shows the network text.
            msg.contains("network", ignoreCase = true) ->
                errorMessage.value = "No internet connection."
            msg.contains("email", ignoreCase = true) && msg.contains("invalid", ignoreCase = true) ->
                errorMessage.value = "Enter a valid email address."
            else ->
                errorMessage.value = "Something went wrong. Please try again."
        }
    }
}
