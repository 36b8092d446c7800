/*
 * Builds and saves a new user's first profile from form values held in MutableState objects. If a
 * local image was picked, it is uploaded first. On success it calls onProfileSetupComplete, and
 * any exception becomes an error message instead. The saving flag is reset whether the save
 * succeeds or throws.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.google.firebase.auth.FirebaseUser

suspend fun saveInitialProfile(currentUser: FirebaseUser?, userRepository: UserRepository, context: Context, onProfileSetupComplete: () -> Unit, previewAvatarUrlState: MutableState<String>, selectedImageUriStringState: MutableState<String?>, displayNameState: MutableState<String>, usernameState: MutableState<String>, bioState: MutableState<String>, errorMessageState: MutableState<String>, isSavingState: MutableState<Boolean>) {
    val uid = currentUser?.uid ?: ""
    // Friend code built from the last four characters of the UID
    val shortHash = uid.takeLast(4).uppercase()
    // For a uid ending in "ab12" this gives "RNV-AB12". A uid shorter than four characters
    // contributes all of its characters.
    val friendCode = "RNV-$shortHash"

    try {
        var finalPhotoUrl = previewAvatarUrlState.value.trim()

        // Upload any local image first
        if (selectedImageUriStringState.value != null) {
            val imageUri = Uri.parse(selectedImageUriStringState.value)
            // The uploaded URL replaces the preview URL. If the upload throws, the catch block
            // reports the error and no profile is saved.
            finalPhotoUrl = userRepository.uploadProfileImage(uid, imageUri, context)
        }

        // The username is trimmed, lowercased and stripped of every '@', so " @Jane " becomes
        // "jane". The photo URL and the friend code are each stored in two fields.
        val profile = UserProfile(
            uid = uid,
            userId = uid,
            displayName = displayNameState.value.trim(),
            username = usernameState.value.trim().lowercase().replace("@", ""),
            bio = bioState.value.trim(),
            avatarUrl = finalPhotoUrl,
            photoURL = finalPhotoUrl,
            friendCode = friendCode,
            friendId = friendCode,
            email = currentUser?.email ?: "",
            accentColor = "#2B2A27",
            themeMode = "system"
        )

        userRepository.saveUserProfile(profile)
        // This runs only after saveUserProfile returns without throwing.
        onProfileSetupComplete()
    } catch (e: Exception) {
        errorMessageState.value = e.localizedMessage ?: "Failed to save profile. Please retry."
    } finally {
        isSavingState.value = false
    }
}
