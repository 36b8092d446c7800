/*
 * Composable content for the accept button that shows a white 18dp spinner with a 2dp stroke while
 * processing, otherwise a white 20dp check icon labelled Accept. Because it implements the
 * composable function type, an instance can be passed as composable lambda content.
 */
package com.example.ui.friends

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Check icon or spinner while [isProcessing]. */
internal class FriendRequestAcceptIcon(
    private val isProcessing: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is fixed when the instance is built, so a new processing state needs a new
        // instance.
        if (isProcessing) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.Check, "Accept", Modifier.size(20.dp), tint = Color.White)
        }
    }
}
