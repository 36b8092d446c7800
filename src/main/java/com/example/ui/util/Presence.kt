package com.example.ui.util

// A peer's presence as resolvePresence reads it from presence/{uid}.
sealed class Presence {
    object Online : Presence()
    object Hidden : Presence()
    data class Offline(val lastSeen: Long?) : Presence()
}
