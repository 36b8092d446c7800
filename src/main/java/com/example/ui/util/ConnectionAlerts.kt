/*
 * Watches the online flow and the alerts flag together and keeps at most one offline notification
 * posted under a fixed id. start() launches one collector that records whether the session has
 * been online, pairs each online value with the latest flag, and acts once a pair has held for
 * five seconds. An enabled-and-offline pair posts the notification; any other pair clears it.
 * stop() ends collection and clears the notification, and onAppStarted() resets the session flag
 * that picks the wording.
 */
package com.example.ui.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity
import com.example.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Posts a notification when the device is offline and alerts are enabled, and clears it once the
 * device is back online or alerts are disabled. The text depends on whether the session has been
 * online since [onAppStarted].
 */
class ConnectionAlerts(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val isOnline: Flow<Boolean>,
    private val alertsEnabled: Flow<Boolean>,
) {
    companion object {
        const val CHANNEL_CONNECTION_ID = "connection_status"
        const val NOTIFICATION_ID = 9_001

        fun createChannel(context: Context) {
            // Notification channels exist only from API 26, so older devices skip channel setup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            // If the notification service is unavailable, no channel is created and nothing is
            // thrown.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ch = NotificationChannel(
                CHANNEL_CONNECTION_ID,
                "Connection status",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Alerts when network connection is lost or offline"
                enableVibration(false)
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /** True once an online state has been observed since [onAppStarted]. */
    private var sessionWasOnline = false
    /**
     * Holds the running collector so a repeat start() can replace it rather than add a second one.
     */
    private var monitoringJob: Job? = null

    fun onAppStarted() {
        sessionWasOnline = false
    }

    fun start() {
        createChannel(ctx)
        // Cancels any earlier collector first, so start() can be called again without doubling
        // posts.
        monitoringJob?.cancel()
        monitoringJob = scope.launch {
            // The onEach runs on every raw value before debounce, so a brief online spell still
            // counts. For example, online then offline within five seconds emits only the offline
            // pair, yet the "went offline" text is chosen.
            isOnline
                .onEach { online -> if (online) sessionWasOnline = true }
                .combine(alertsEnabled) { online, enabled -> online to enabled }
                .distinctUntilChanged()
                .debounce(5_000)
                .collect { (online, enabled) ->
                    if (enabled && !online) {
                        // True means no online value was seen since onAppStarted() or
                        // construction.
                        post(enteredOffline = !sessionWasOnline)
                    } else {
                        // Online or alerts disabled both clear the notification, even when none is
                        // posted.
                        cancel()
                    }
                }
        }
    }

    fun stop() {
        monitoringJob?.cancel()
        monitoringJob = null
        // Clears the notification so it does not outlive monitoring.
        cancel()
    }

    private fun post(enteredOffline: Boolean) {
        // Without permission the post is dropped; a later offline pair tries again.
        if (!PermissionManager.isNotificationPermissionGranted(ctx)) return

        val title = if (enteredOffline) "You're offline" else "You went offline"
        val text = if (enteredOffline) {
            "You opened Tidewell Link without internet. Connect to Wi-Fi or mobile data to go online."
        } else {
            "Your internet connection was lost. Connect to Wi-Fi or mobile data to go back online."
        }

        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes 0 and 1 keep the two pending intents distinct.
        val openPending = PendingIntent.getActivity(
            ctx,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val settingsPending = PendingIntent.getActivity(
            ctx,
            1,
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(ctx, CHANNEL_CONNECTION_ID)
            .setSmallIcon(R.drawable.ic_notification_ronova)
            .setColor(0xFFF79300.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .addAction(
                R.drawable.ic_notification_ronova,
                "Network settings",
                settingsPending,
            )

        try {
            // The fixed id makes each post replace the previous one instead of stacking.
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, builder.build())
        } catch (_: SecurityException) {
        }
    }

    private fun cancel() {
        try {
            // Uses the same id as post(), so only this class's notification is removed.
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
        } catch (_: Exception) {
        }
    }
}
