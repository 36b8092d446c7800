// Top bar of a full screen opened over the session: a back arrow and the screen's title.
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.alataFontFamily
import com.example.ui.theme.ronovaTextPrimary

/**
 * The opt-in is needed because TopAppBar is experimental in Material 3. The bar does no navigation
 * itself; the back button only calls onBack. The title uses the theme's text color, bold, in
 * alataFontFamily.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, color = ronovaTextPrimary, fontWeight = FontWeight.Bold, fontFamily = alataFontFamily) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow points the other way in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = ronovaTextPrimary)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}
