/*
 * Builds an updated profile from the edit-sheet fields and saves it through the repository. On
 * success it closes the sheet, and on failure it reports the error. isSaving is cleared in both
 * cases.
 */
package com.example.ui.profile

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.google.firebase.auth.FirebaseUser

suspend fun saveProfile(
    userProfile: UserProfile?,
    currentUser: FirebaseUser?,
    myFriendCode: String,
    userRepository: UserRepository,
    editDisplayName: MutableState<String>,
    editUsername: MutableState<String>,
    editBio: MutableState<String>,
    editAvatarUri: MutableState<String>,
    isSaving: MutableState<Boolean>,
    showEditBottomSheet: MutableState<Boolean>
) {
    // With no loaded profile, it starts from a blank one keyed by the signed-in uid, or by an
    // empty uid when there is no user.
    val safeUserProfile = userProfile ?: UserProfile(uid = currentUser?.uid.orEmpty())
    // The username is normalised, so " @Ron " becomes "ron". A blank display name falls back to
    // the default, and one avatar string fills both avatar fields.
    val updatedProfile = safeUserProfile.copy(
        displayName = editDisplayName.value.trim().ifEmpty { "Ronova User" },
        username = editUsername.value.trim().lowercase().replace("@", ""),
        bio = editBio.value.trim(),
        avatarUrl = editAvatarUri.value.trim(),
        photoURL = editAvatarUri.value.trim(),
        friendCode = myFriendCode
    )
    try {
        userRepository.saveUserProfile(updatedProfile)
        isSaving.value = false
        showEditBottomSheet.value = false
        AppSnackbarController.show("Profile saved successfully")
    } catch (e: Exception) {
        // The sheet stays open on failure, so the user's edits remain in place.
        isSaving.value = false
        AppSnackbarController.show(e.message ?: "Failed to save profile")
    }
}
