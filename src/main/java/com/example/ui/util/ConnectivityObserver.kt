package com.example.ui.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Observes real network state via [ConnectivityManager] and emits [isOnline] changes.
 * Registers a callback in [isOnline] collection and unregisters when the collector is cancelled.
 */
class ConnectivityObserver(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    val isOnline: Flow<Boolean> = callbackFlow {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // A network without VALIDATED, such as one behind a captive portal, counts as
                // offline.
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                trySend(hasInternet)
            }

            override fun onLost(network: Network) {
                // Reports offline at once; when another network becomes the default, its
                // capabilities callback reports it.
                trySend(false)
            }
        }

        try {
            // Registering before reading the current state means no change is lost in between;
            // duplicate values are dropped by distinctUntilChanged.
            cm.registerDefaultNetworkCallback(cb)

            // Emit the current state right away instead of waiting for the first callback.
            val active = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(active)
            // No active network gives null capabilities, which counts as offline.
            val initialOnline = caps?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: false
            trySend(initialOnline)
        } catch (_: Exception) {
            // If registration or the read fails, report online so no offline alert is raised.
            trySend(true)
        }

        awaitClose {
            try {
                cm.unregisterNetworkCallback(cb)
            } catch (_: Exception) {
            }
        }
    }.distinctUntilChanged()

    /** Checks current network state without a flow; assumes online if the check fails. */
    fun checkIsOnlineNow(): Boolean {
        return try {
            val active = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(active)
            caps?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: false
        } catch (_: Exception) {
            true
        }
    }
}
