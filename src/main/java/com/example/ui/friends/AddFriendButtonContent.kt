/*
 * Supplies the inner content of the add-friend button as a composable lambda over RowScope. A flag
 * fixed at construction chooses between a progress spinner and an icon with a label, both drawn in
 * white.
 */
package com.example.ui.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content of the add-friend button: a spinner while processing, otherwise an icon and label.
 */
class AddFriendButtonContent(
    private val isProcessing: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (isProcessing) {
            // The spinner uses the same 18dp size as the icon, so the button keeps a similar size
            // when it switches state.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            // A 6dp gap separates the icon from the label in the row.
            Spacer(modifier = Modifier.width(6.dp))
            Text("Add friend", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
