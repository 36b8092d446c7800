/*
 * Stores the user's chosen message and friend-request sound keys in a private SharedPreferences
 * file. Reads fall back to the default keys when nothing is stored. Each setter, and a sync that
 * actually adds a missing key, calls NotificationSounds.createChannels afterwards. syncFromProfile
 * only fills keys that are absent locally, so a choice already saved on the device always wins
 * over the profile's values.
 */
package com.example.ui.util

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.UserProfile

object NotificationSoundManager {

    private const val PREFS_NAME = "ronova_notification_sound_prefs"
    private const val KEY_MESSAGE_SOUND = "key_message_sound"
    private const val KEY_FRIEND_REQUEST_SOUND = "key_friend_request_sound"

    const val DEFAULT_MESSAGE_SOUND = "sound_1"
    const val DEFAULT_FRIEND_REQUEST_SOUND = "sound_2"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getMessageSound(context: Context): String {
        // The trailing ?: also covers a stored null, so callers never receive null.
        return getPrefs(context).getString(KEY_MESSAGE_SOUND, DEFAULT_MESSAGE_SOUND) ?: DEFAULT_MESSAGE_SOUND
    }

    fun setMessageSound(context: Context, soundKey: String) {
        getPrefs(context).edit().putString(KEY_MESSAGE_SOUND, soundKey).apply()
        NotificationSounds.createChannels(context)
    }

    fun getFriendRequestSound(context: Context): String {
        return getPrefs(context).getString(KEY_FRIEND_REQUEST_SOUND, DEFAULT_FRIEND_REQUEST_SOUND) ?: DEFAULT_FRIEND_REQUEST_SOUND
    }

    fun setFriendRequestSound(context: Context, soundKey: String) {
        getPrefs(context).edit().putString(KEY_FRIEND_REQUEST_SOUND, soundKey).apply()
        NotificationSounds.createChannels(context)
    }

    /**
     * A null profile is ignored. Each key is written only when missing. The message sound takes
     * messageSound if it is non-blank, else notificationSound, else "sound_1". For example,
     * messageSound "" with notificationSound "sound_4" stores "sound_4".
     */
    fun syncFromProfile(context: Context, profile: UserProfile?) {
        if (profile == null) return
        val prefs = getPrefs(context)
        val editor = prefs.edit()
        var hasChanges = false

        if (!prefs.contains(KEY_MESSAGE_SOUND)) {
            val targetMessageSound = profile.messageSound.takeIf { it.isNotBlank() } ?: profile.notificationSound.takeIf { it.isNotBlank() } ?: DEFAULT_MESSAGE_SOUND
            editor.putString(KEY_MESSAGE_SOUND, targetMessageSound)
            hasChanges = true
        }

        if (!prefs.contains(KEY_FRIEND_REQUEST_SOUND)) {
            val targetFriendRequestSound = profile.friendRequestSound.takeIf { it.isNotBlank() } ?: DEFAULT_FRIEND_REQUEST_SOUND
            editor.putString(KEY_FRIEND_REQUEST_SOUND, targetFriendRequestSound)
            hasChanges = true
        }

        // When both keys already exist, nothing is applied and no channels are created, so
        // repeated syncs cost nothing.
        if (hasChanges) {
            editor.apply()
            NotificationSounds.createChannels(context)
        }
    }
}
