/*
 * Stores a loaded profile in Compose state and ends the checking phase.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile

internal fun applyLoadedProfile(
    userProfileState: MutableState<UserProfile?>,
    isCheckingState: MutableState<Boolean>,
    profile: UserProfile,
) {
    userProfileState.value = profile
    // Cleared after the profile is written, never before it.
    isCheckingState.value = false
}
