/*
 * Deletes the user's account, then signs out using a newly created credential manager, and reports
 * the outcome in a snackbar.
 */
package com.example.ui.settings

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

import kotlinx.coroutines.CoroutineScope

// Runs inside the launching coroutine; its scope is handed on to the sign-out.
suspend fun CoroutineScope.deleteAccountAndSignOut(
    userRepository: UserRepository,
    context: android.content.Context,
    onSignOut: () -> Unit,
) {
    try {
        userRepository.deleteAccount()
        val credMgr = androidx.credentials.CredentialManager.create(context)
        // Sign-out runs only after deletion succeeds; an exception from either step shows the
        // failure message instead.
        com.example.ui.auth.signOutUser(context, credMgr, onSignOut, this)
        AppSnackbarController.show("Account deleted")
    } catch (e: Exception) {
        AppSnackbarController.show("Failed to delete account: ${e.message}")
    }
}
