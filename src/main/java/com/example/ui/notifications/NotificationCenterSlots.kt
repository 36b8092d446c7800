/*
 * Holds the notification center's title, search placeholder and two close-glyph icons as fixed
 * composable lambdas that are passed into slot parameters. Because they are vals in an object,
 * each lambda is created once when the object is initialized and is then shared by every caller.
 */
package com.example.ui.notifications

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.alataFontFamily
import com.example.ui.theme.ronovaTextPrimary

// Shared composable lambdas used by the notification center screen
internal object NotificationCenterSlots {

    /**
     * The title takes its colour and font family from the shared theme values.
     */
    val titleText: @Composable () -> Unit = {
        Text(
            text = "Notification Center",
            color = ronovaTextPrimary,
            fontWeight = FontWeight.Bold,
            fontFamily = alataFontFamily
        )
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text("Search notifications...", fontSize = 14.sp)
    }

    /**
     * The delete and decline icons both use the Close glyph. They differ only in content
     * description, size (16 versus 18 dp) and tint, so screen readers tell them apart by their
     * descriptions.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Delete",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF9CA3AF)
        )
    }

    val declineIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Decline",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF6B7280)
        )
    }
}
