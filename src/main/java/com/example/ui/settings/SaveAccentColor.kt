/*
 * Saves the chosen accent color's hex value, closes the color picker sheet and confirms the change
 * using the option's name.
 */
package com.example.ui.settings

import androidx.compose.runtime.MutableState

import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.theme.AccentColorOption

suspend fun saveAccentColor(
    userRepository: UserRepository,
    option: AccentColorOption,
    showColorPickerSheet: MutableState<Boolean>,
) {
    try {
        userRepository.updateAccentColor(option.hex)
        // Reached only after a successful save; on failure the sheet stays open.
        showColorPickerSheet.value = false
        AppSnackbarController.show("${option.name} accent applied")
    } catch (e: Exception) {
        AppSnackbarController.show("Error: ${e.message}")
    }
}
