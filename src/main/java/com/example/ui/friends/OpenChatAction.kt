/*
 * Packages a found user as a no-argument function that opens chat with their id, name and avatar
 * URL.
 */
package com.example.ui.friends

import com.example.data.model.UserProfile

class OpenChatAction(
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val foundUser: UserProfile,
) : () -> Unit {
    override fun invoke() {
        onNavigateToChat(foundUser.userId, foundUser.displayName, foundUser.avatarUrl)
    }

}
