package com.example.ui.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Controller giữ reference đến SnackbarHostState của toàn app.
 * Cho phép bất kỳ Composable nào gọi show() mà không cần truyền state qua nhiều tầng.
 */
class AppSnackbarController(
    val hostState: SnackbarHostState,
    val scope: CoroutineScope
) {
    companion object {
        @Volatile
        var instance: AppSnackbarController? = null

        fun show(message: String) {
            // Does nothing until a controller has been constructed.
            instance?.show(message)
        }
    }

    init {
        // The most recently constructed controller replaces any earlier one as the target of the
        // static show().
        instance = this
    }

    fun show(message: String) {
        scope.launch {
            // Dismiss previous snackbar immediately so only one shows at a time
            hostState.currentSnackbarData?.dismiss()
            hostState.showSnackbar(message)
        }
    }
}
