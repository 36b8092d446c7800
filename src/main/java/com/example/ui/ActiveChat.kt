package com.example.ui

// Represents the currently open conversation
data class ActiveChat(
    val friendId: String,
    val friendName: String,
    val friendAvatar: String? = null
)
