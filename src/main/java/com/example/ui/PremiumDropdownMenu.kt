/*
 * Wraps the Material3 DropdownMenu with fixed styling (16dp rounded corners, surface container,
 * 1dp outline border) and passes expanded, the dismiss callback and the content through unchanged.
 * The caller owns the expanded flag and must set it false itself when onDismissRequest fires.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// The header's avatar menu: a Material3 DropdownMenu on the app's rounded surface.
@Composable
fun PremiumDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Colors are read from MaterialTheme during composition, so the menu follows theme changes.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        content = content
    )
}
