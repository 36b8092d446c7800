/*
 * Shows a snackbar reporting the connectivity flag, read once when called.
 */
package com.example.ui

import androidx.compose.runtime.State
import com.example.ui.components.AppSnackbarController

internal suspend fun showOnlineStatus(isOnlineState: State<Boolean>) {
    AppSnackbarController.show(
        if (isOnlineState.value) "Connected" else "Still offline",
    )
}
