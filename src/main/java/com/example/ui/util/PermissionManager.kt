/*
 * Groups runtime-permission checks and settings-screen navigation, branching on API level. It also
 * remembers, in a private preferences file, whether the notification prompt has been shown. The
 * checks report true on versions where no runtime grant applies. The settings openers try the most
 * specific screen first. If launching it throws, they fall back to the app details screen, and
 * from there to the general settings screen.
 */
package com.example.ui.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionManager {
    private const val PREFS_NAME = "ronova_permissions_prefs"
    private const val KEY_NOTIFICATION_PROMPTED = "notification_prompted_once"

    fun isNotificationPermissionGranted(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true // versions below 13 grant notifications by default
        }
    }

    /**
     * This is false until setPromptedNotification stores true. Calling the setter with prompted =
     * false clears the flag again.
     */
    fun hasPromptedNotification(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_NOTIFICATION_PROMPTED, false)
    }

    fun setPromptedNotification(context: Context, prompted: Boolean = true) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_NOTIFICATION_PROMPTED, prompted).apply()
    }

    /**
     * On API 33 and above, this defers to the framework, which is true after a denial that did not
     * block further requests. Below 33 there is no runtime notification permission to explain, so
     * it is false.
     */
    fun shouldShowNotificationRationale(activity: Activity): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.POST_NOTIFICATIONS
            )
        } else {
            false
        }
    }

    fun openAppSettings(context: Context) {
        // NEW_TASK is required because the context may not be an Activity. Starting an activity
        // from a non-Activity context without this flag throws.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    fun openNotificationSettings(context: Context) {
        try {
            // The per-app notification screen exists from API 26. Older versions, and any
            // exception while launching it, go to the app details screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } else {
                openAppSettings(context)
            }
        } catch (e: Exception) {
            openAppSettings(context)
        }
    }

    /**
     * The result depends on API level. API 33 and above checks READ_MEDIA_IMAGES. API 30 to 32
     * returns true without any check. API 29 and below checks READ_EXTERNAL_STORAGE. For example,
     * on API 31 this is true even with no storage permission held.
     */
    fun isStoragePermissionGranted(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            true // photo picker is supported from API 30
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * This is true for API 29 and below. That is the same range where isStoragePermissionGranted
     * checks READ_EXTERNAL_STORAGE and isPhotoPickerSupported returns false.
     */
    fun isLegacyStorageNeeded(): Boolean {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
    }

    fun isPhotoPickerSupported(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }
}
