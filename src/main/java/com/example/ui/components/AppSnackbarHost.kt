package com.example.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import com.example.ui.theme.LocalAccentColor

/**
 * CompositionLocal cung cấp toàn bộ state và scope cần thiết cho một Snackbar,
 * để bất kỳ Composable nào trong tree đều có thể gọi: LocalAppSnackbar.current.show("...")
 */
val LocalSnackbarHostState = compositionLocalOf<SnackbarHostState> {
    // Reading this without a provider throws, so a missing provider fails at first use instead of
    // silently showing nothing.
    error("No SnackbarHostState provided")
}

/**
 * Same fail-fast default as above.
 */
val LocalAppSnackbar = compositionLocalOf<AppSnackbarController> {
    error("No AppSnackbarController provided")
}

/**
 * Giao diện dùng chung cho [SnackbarHost] toàn app (actionColor theo accent).
 */
@Composable
fun ThemedSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    val accent = LocalAccentColor.current
    SnackbarHost(hostState = hostState, modifier = modifier) { data: SnackbarData ->
        Snackbar(
            snackbarData = data,
            containerColor = MaterialTheme.colorScheme.onSurface,
            contentColor = MaterialTheme.colorScheme.surface,
            actionColor = accent
        )
    }
}
