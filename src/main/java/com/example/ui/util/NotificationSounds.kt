/*
 * Defines the catalogue of selectable sounds. On API 26 and above, it registers one
 * high-importance message channel and one friend-request channel per sound, each playing its own
 * raw resource. Channel IDs are built from the sound key, so "sound_3" yields "msg_sound_3" and
 * "friend_req_sound_3". A notification therefore gets its sound by choosing a channel. The system
 * keeps a channel's sound once the channel exists, so changing sound means switching channel ID
 * rather than editing a channel.
 */
package com.example.ui.util

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.example.R

object NotificationSounds {
    val all = listOf(
        SoundOption("sound_1", "Notification sound 1", R.raw.notif_sound_1, "notif_sound_1"),
        SoundOption("sound_2", "Notification sound 2", R.raw.notif_sound_2, "notif_sound_2"),
        SoundOption("sound_3", "Notification sound 3", R.raw.notif_sound_3, "notif_sound_3"),
        SoundOption("sound_4", "Notification sound 4", R.raw.notif_sound_4, "notif_sound_4"),
        SoundOption("sound_5", "Notification sound 5", R.raw.notif_sound_5, "notif_sound_5"),
        SoundOption("sound_6", "Notification sound 6", R.raw.notif_sound_6, "notif_sound_6")
    )
    
    /**
     * Returns exactly what messageChannelId returns; "sound_2" gives "msg_sound_2".
     */
    fun channelId(key: String): String = "msg_$key"

    fun messageChannelId(key: String): String = "msg_$key"
    fun friendRequestChannelId(key: String): String = "friend_req_$key"
    
    /**
     * A null or unknown key falls back to the first entry. For example, getOption("sound_9")
     * returns the "sound_1" option, so callers always get a usable option.
     */
    fun getOption(key: String?): SoundOption {
        return all.find { it.key == key } ?: all.first()
    }

    fun createChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Returns quietly without creating anything if the service cannot be cast to
            // NotificationManager.
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            
            // Channel groups for messages and friend requests
            val msgGroupId = "messages_group"
            val friendGroupId = "friends_group"
            // Creating a group or channel whose ID already exists does not make a duplicate. This
            // lets the preference setters call this method every time.
            nm.createNotificationChannelGroup(NotificationChannelGroup(msgGroupId, "Messages"))
            nm.createNotificationChannelGroup(NotificationChannelGroup(friendGroupId, "Friend Requests"))
            
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            
            all.forEach { sound ->
                val uri = Uri.parse("android.resource://${ctx.packageName}/raw/${sound.rawName}")
                
                // Create Message channel
                val msgChan = NotificationChannel(
                    messageChannelId(sound.key),
                    "Messages: ${sound.label}",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    group = msgGroupId
                    description = "Message notifications with ${sound.label}"
                    // Sound and vibration only take effect when the channel is first created.
                    // Later calls with the same ID keep the existing settings.
                    setSound(uri, audioAttrs)
                    enableVibration(true)
                }
                nm.createNotificationChannel(msgChan)
                
                // Create Friend Request channel
                val friendChan = NotificationChannel(
                    friendRequestChannelId(sound.key),
                    "Friend Requests: ${sound.label}",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    group = friendGroupId
                    description = "Friend request notifications with ${sound.label}"
                    setSound(uri, audioAttrs)
                    enableVibration(true)
                }
                nm.createNotificationChannel(friendChan)
            }
        }
    }
}
