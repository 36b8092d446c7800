/*
 * Compose effect result that, on disposal, calls PresenceManager.setOffline with the held user id.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.ui.util.PresenceManager

class PresenceDisposable(private val userId: String) : DisposableEffectResult {
    override fun dispose() {
        PresenceManager.setOffline(userId)
    }
}
