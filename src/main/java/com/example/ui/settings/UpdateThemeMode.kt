/*
 * Saves the theme mode in lowercase, then closes the sheet. Exceptions are not caught, so they
 * reach the caller and the sheet stays open.
 */
package com.example.ui.settings

import androidx.compose.runtime.MutableState

import com.example.data.repository.UserRepository

suspend fun updateThemeMode(
    userRepository: UserRepository,
    mode: String,
    showThemeModeSheet: MutableState<Boolean>,
) {
    userRepository.updateThemeMode(mode.lowercase())
    showThemeModeSheet.value = false
}
