package com.example.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.example.ui.components.UserAvatar

// Header avatar: the profile picture (Base64 or URL) at sizeDp, or the name's initial.
@Composable
fun Base64Image(source: String?, fallbackName: String, sizeDp: Int) {
    UserAvatar(avatarUrl = source, displayName = fallbackName, size = sizeDp.dp)
}
