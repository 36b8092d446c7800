/*
 * Enumerates the five friend-list filter choices, from all friends to blocked ones.
 */
package com.example.ui.friends

enum class FriendsFilter { ALL, ONLINE, PINNED, MUTED, BLOCKED }
