/*
 * Posts the app's Android notifications for chat messages, friend activity and security alerts.
 * Each show method checks notification permission, makes sure the channels exist, builds a
 * NotificationCompat notification whose tap opens MainActivity, and posts it under an integer id.
 * Chat notifications also keep a per-recipient history of recent texts in a shared map, which
 * cancelNotification clears. They draw a circular sender avatar through
 * createCircularAvatarBitmap, whose results sit in a shared LRU cache. Message notifications are
 * built on an IO coroutine, while friend and security notifications are built on the calling
 * thread.
 */
package com.example.ui.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.LruCache

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat

import com.example.MainActivity
import com.example.R

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Whoever writes and whoever reads the reply text must use this same key.
 */
const val KEY_TEXT_REPLY = "key_text_reply"

/**
 * A singleton, so every caller in the process shares the same history map and avatar cache below.
 */
object RonovaNotificationHelper {
    /**
     * These ids are used when the channels are created below, but message and friend notifications
     * are posted to channel ids returned by NotificationSounds instead.
     */
    const val CHANNEL_MESSAGES_ID = "ronova_chat_messages_channel"
    const val CHANNEL_FRIENDS_ID = "ronova_friends_channel"
    const val CHANNEL_SECURITY_ID = "ronova_security_channel"
    /**
     * Every chat notification carries this group key, so notifications from different senders can
     * be stacked together.
     */
    private const val NOTIFICATION_GROUP_KEY = "ronova_chat_group"
    /**
     * Number of recent texts kept per recipient. When a ninth arrives the oldest is dropped, so
     * the thread never shows more than eight lines.
     */
    private const val MAX_HISTORY = 8

    /**
     * Maps a recipient id to its (text, time in millis) pairs, oldest first. The map is
     * concurrent, but each list is guarded by synchronizing on the list itself, in both the writer
     * and the reader in showMessageNotification. Entries stay until cancelNotification removes
     * them.
     */
    private val conversationHistory = ConcurrentHashMap<String, MutableList<Pair<String, Long>>>()
    /**
     * sizeOf is not overridden, so the limit of 32 counts bitmaps, not bytes. The least recently
     * used entries are evicted first.
     */
    private val avatarBitmapCache = LruCache<String, Bitmap>(32)

    /**
     * Delegates to createNotificationChannels and does no other work.
     */
    fun createNotificationChannel(context: Context) {
        createNotificationChannels(context)
    }

    /**
     * Channels only exist on API 26 and up. On older versions nothing is created and the channel
     * id given to NotificationCompat.Builder is ignored. Every show method calls this before
     * posting. Creating a channel again with an existing id does not reset its importance or the
     * user's settings.
     */
    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the service cannot be obtained, no channels are created, and
            // NotificationSounds.createChannels below is not called either.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // 1. Chat Messages Channel: High Importance, heads-up alerts
            val messageChannel = NotificationChannel(
                CHANNEL_MESSAGES_ID,
                "Ronova Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for incoming Ronova chat messages"
                enableVibration(true)
                setShowBadge(true)
            }

            // 2. Friend Requests & Activity Channel: High Importance
            val friendChannel = NotificationChannel(
                CHANNEL_FRIENDS_ID,
                "Friend Requests & Activity",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for incoming friend requests and acceptances"
                enableVibration(true)
                setShowBadge(true)
            }

            // 3. Account & Security Channel: High Importance
            val securityChannel = NotificationChannel(
                CHANNEL_SECURITY_ID,
                "Account & Security Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for logins, password updates, and account security"
                enableVibration(true)
                setShowBadge(true)
            }

            notificationManager.createNotificationChannels(
                listOf(messageChannel, friendChannel, securityChannel)
            )
            NotificationSounds.createChannels(context)
        }
    }

    /**
     * Builds a cached circular avatar Bitmap from a user avatar string (Base64, URL or URI),
     * falling back to the display name's initials.
     */
    fun createCircularAvatarBitmap(context: Context, avatarSource: String?, displayName: String, sizePx: Int = 192): Bitmap {
        // The key joins source, name and size, so the same avatar requested at another size or
        // under another name is drawn and stored separately.
        val cacheKey = "${avatarSource ?: ""}_${displayName}_$sizePx"
        // A cache hit returns the stored bitmap object itself, so every caller shares it.
        avatarBitmapCache[cacheKey]?.let { return it }

        // 1. Try decoding source bitmap (Base64, URI, URL, or fallback)
        var baseBitmap: Bitmap? = null
        if (!avatarSource.isNullOrBlank()) {
            // Any exception from decoding, opening or downloading is caught below and leaves
            // baseBitmap null, so the initials avatar is drawn instead.
            try {
                // A data:image prefix, or a string over 300 characters that doesn't start with
                // "http", is treated as inline image data. Any other short string that matches
                // none of the branches also leaves baseBitmap null.
                if (avatarSource.startsWith("data:image") || (avatarSource.length > 300 && !avatarSource.startsWith("http"))) {
                    // Raw Base64 string or data URI
                    baseBitmap = ImageUtils.decodeBitmap(avatarSource)
                } else if (avatarSource.startsWith("content://") || avatarSource.startsWith("file://")) {
                    // openInputStream may return null, and decodeStream returns null for data it
                    // cannot decode. Both cases fall through to the initials avatar.
                    context.contentResolver.openInputStream(Uri.parse(avatarSource))?.use { inputStream ->
                        baseBitmap = BitmapFactory.decodeStream(inputStream)
                    }
                } else if (avatarSource.startsWith("http://") || avatarSource.startsWith("https://")) {
                    // The download runs on the calling thread with 3-second connect and read
                    // timeouts. A timeout or an HTTP error status throws when inputStream is read.
                    val url = URL(avatarSource)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 3000
                    connection.readTimeout = 3000
                    connection.instanceFollowRedirects = true
                    connection.inputStream.use { stream ->
                        baseBitmap = BitmapFactory.decodeStream(stream)
                    }
                }
            } catch (e: Exception) {
                // Fallback to default text avatar
            }
        }

        // 2. Create a circular Bitmap with a circular crop mask
        val circularBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(circularBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Example: the default 192 px gives a radius of 96, so the circle fills the square bitmap
        // exactly.
        val radius = sizePx / 2f

        // baseBitmap is a captured var assigned inside lambdas, so Kotlin cannot smart-cast it,
        // hence the !! after this check.
        if (baseBitmap != null) {
            val shader = BitmapShader(baseBitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val matrix = Matrix()
            // Scale base bitmap to perfectly crop
            val scale = sizePx.toFloat() / Math.min(baseBitmap!!.width, baseBitmap!!.height)
            val dx = (sizePx - baseBitmap!!.width * scale) / 2f
            val dy = (sizePx - baseBitmap!!.height * scale) / 2f
            matrix.setScale(scale, scale)
            matrix.postTranslate(dx, dy)
            shader.setLocalMatrix(matrix)
            paint.shader = shader
            // Drawing a circle with the shader paints only the disc, so the corners of the
            // ARGB_8888 bitmap stay transparent.
            canvas.drawCircle(radius, radius, radius, paint)
        } else {
            // Draw an orange circle with 1-2 initials letters
            paint.color = 0xFFF79300.toInt()
            canvas.drawCircle(radius, radius, radius, paint)

            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt() // White text
                // The text is 40% of the bitmap size, for example 76.8 px at 192.
                textSize = sizePx * 0.4f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }

            // Example: "  ada  lovelace king" splits into three words, and the first two give
            // "AL". A blank name trims to "" and splits into one empty item, which the filter
            // removes, leaving the "U" fallback.
            val initials = displayName.trim().split("\\s+".toRegex())
                .filter { it.isNotBlank() }
                .take(2)
                .map { it[0].uppercase() }
                .joinToString("")
                .ifEmpty { "U" }

            val xPos = radius
            // ascent is negative and descent positive, so subtracting their mean moves the
            // baseline down to center the glyphs. With ascent -60 and descent 16, the baseline
            // sits 22 px below the center.
            val yPos = radius - ((textPaint.descent() + textPaint.ascent()) / 2f)
            canvas.drawText(initials, xPos, yPos, textPaint)
        }

        // A failed decode or download is not cached, so the avatar is tried again next time.
        if (baseBitmap != null || avatarSource.isNullOrBlank()) avatarBitmapCache.put(cacheKey, circularBitmap)
        return circularBitmap
    }

    /**
     * Cancels the notification from a specific sender and clears its message history.
     */
    fun cancelNotification(context: Context, senderId: String) {
        val notificationManager = NotificationManagerCompat.from(context)
        // This matches showMessageNotification only when senderId equals the recipientId passed
        // there. Notifications posted without a recipient id use a clock-based id and are not
        // reached here.
        val notificationId = senderId.hashCode()
        notificationManager.cancel(notificationId)
        // Dropping the history means the next message for this sender starts a fresh thread.
        conversationHistory.remove(senderId)
    }

    /**
     * Displays or updates a chat message notification with a circular large icon,
     * the recent message history, an inline reply input and a 'Mark as read' action button.
     */
    fun showMessageNotification(
        context: Context,
        senderName: String,
        messageText: String,
        chatId: String = "",
        recipientId: String = "",
        senderAvatar: String? = null,
        myDisplayName: String = "Ronova User",
        isMuted: Boolean = false,
        isBlocked: Boolean = false
    ) {
        // Muted or blocked messages return before the history is touched, so they never show up in
        // later notifications for that recipient.
        if (isMuted || isBlocked) return

        // 1. CRITICAL GUARD: Check for notification permission
        if (!PermissionManager.isNotificationPermissionGranted(context)) {
            return
        }

        // Runs on the calling thread before the coroutine starts.
        createNotificationChannels(context)

        // A new CoroutineScope is made on each call, so the method returns at once and the rest
        // runs on the IO dispatcher, where the avatar download may block. Two calls for the same
        // recipient can run together, which is why the history list is locked.
        CoroutineScope(Dispatchers.IO).launch {
            // Generate a unique ID for this conversation to group notifications under
            val baseNotificationId = if (recipientId.isNotEmpty()) {
                // The same recipient always gives the same id, so a new message replaces that
                // sender's notification. Without a recipient id, the id is the clock in millis mod
                // 100000, which is 0 to 99999.
                recipientId.hashCode()
            } else {
                (System.currentTimeMillis() % 100000).toInt()
            }

            // Update conversation history. With no recipient id the notification stands alone, and so does its history.
            val historyList = if (recipientId.isNotEmpty()) conversationHistory.getOrPut(recipientId) { mutableListOf() } else mutableListOf()
            // Append and trim happen under one lock, so the reader below never sees more than
            // MAX_HISTORY entries.
            synchronized(historyList) {
                historyList.add(Pair(messageText, System.currentTimeMillis()))
                if (historyList.size > MAX_HISTORY) {
                    historyList.removeAt(0)
                }
            }

            // Generate circular avatars
            val userCircularBitmap = createCircularAvatarBitmap(context, senderAvatar, senderName)
            val iconCompat = IconCompat.createWithBitmap(userCircularBitmap)

            val userPerson = Person.Builder()
                .setName(myDisplayName)
                .build()

            val senderPerson = Person.Builder()
                .setName(senderName)
                .setIcon(iconCompat)
                .setKey(recipientId)
                .build()

            // The device user is the style's own person, while every history line is attributed to
            // senderPerson.
            val messagingStyle = NotificationCompat.MessagingStyle(userPerson)
                .setConversationTitle(senderName)
                .setGroupConversation(false) // 1-on-1 chat

            // Populate replies thread
            synchronized(historyList) {
                // The list is read under the same lock as the writer, so a concurrent add cannot
                // change it mid-iteration.
                historyList.forEach { (msg, timestamp) ->
                    messagingStyle.addMessage(msg, timestamp, senderPerson)
                }
            }

            // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward and closes any
            // activities above it. The extras name the chat to open.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("open_chat_id", chatId)
                putExtra("recipient_id", recipientId)
                putExtra("recipient_name", senderName)
            }

            // PendingIntents are matched by request code and intent, not by extras. With
            // FLAG_UPDATE_CURRENT, each message for a recipient refreshes the one intent with the
            // newest extras.
            val pendingIntent = PendingIntent.getActivity(
                context,
                baseNotificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Resolve target notification sound
            val soundKey = NotificationSoundManager.getMessageSound(context)
            // On API 26 and up a sound belongs to its channel, so the chosen sound key selects the
            // channel id instead of CHANNEL_MESSAGES_ID.
            val channelId = NotificationSounds.messageChannelId(soundKey)

            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification_ronova)
                .setColor(0xFFF79300.toInt())
                .setLargeIcon(userCircularBitmap)
                .setStyle(messagingStyle)
                .setContentTitle(senderName)
                .setContentText(messageText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true) // Don't alert sound/vibrate on every update
                .setGroup(NOTIFICATION_GROUP_KEY) // Group replies under one notification stack

            // Add Inline Reply Action
            if (chatId.isNotEmpty() && recipientId.isNotEmpty()) {
                val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
                    .setLabel("Reply to $senderName...")
                    .build()

                val replyIntent = Intent(context, NotificationReplyReceiver::class.java).apply {
                    putExtra("chat_id", chatId)
                    putExtra("recipient_id", recipientId)
                    putExtra("sender_name", myDisplayName)
                    // This is the same id used in notify below, and sender_name carries
                    // myDisplayName, not the sender.
                    putExtra("notification_id", baseNotificationId)
                }

                // The system writes the typed reply into this broadcast intent, which needs a
                // mutable PendingIntent. From API 31 that must be requested with FLAG_MUTABLE, and
                // below it PendingIntents are mutable without a flag, so 0 is added.
                val replyFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }

                // Example: a base id of 5000 gives request codes 6000 for reply and 7000 for
                // mark-read.
                val replyPendingIntent = PendingIntent.getBroadcast(
                    context,
                    baseNotificationId + 1000, // Unique offset for reply
                    replyIntent,
                    replyFlags
                )

                val replyAction = NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_ronova,
                    "Reply",
                    replyPendingIntent
                )
                    .addRemoteInput(remoteInput)
                    .build()

                builder.addAction(replyAction)

                // Add Mark as Read Action
                val markReadIntent = Intent(context, NotificationMarkReadReceiver::class.java).apply {
                    putExtra("chat_id", chatId)
                    putExtra("sender_id", recipientId)
                    putExtra("notification_id", baseNotificationId)
                }

                // Mark-read takes no input, so its PendingIntent stays immutable.
                val markReadPendingIntent = PendingIntent.getBroadcast(
                    context,
                    baseNotificationId + 2000, // Unique offset for mark read
                    markReadIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val markReadAction = NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_ronova,
                    "Mark as read",
                    markReadPendingIntent
                ).build()

                builder.addAction(markReadAction)
            }

            try {
                // Posting with an existing id replaces that notification. Because setOnlyAlertOnce
                // is set, a replacement does not sound or vibrate again while the old one is still
                // showing. A SecurityException is caught and the notification is simply not shown.
                NotificationManagerCompat.from(context).notify(baseNotificationId, builder.build())
            } catch (e: SecurityException) {
                // System permission degraded
            }
        }
    }

    /**
     * System notification for friend requests and other social updates, with BigText styling.
     */
    fun showFriendNotification(
        context: Context,
        title: String,
        body: String,
        senderAvatar: String? = null,
        senderName: String = "Ronova Friend",
        notificationId: Int = (System.currentTimeMillis() % 100000).toInt()
    ) {
        // Everything here runs on the calling thread. The default notificationId is computed from
        // the clock on each call, so calls without an id usually post separate notifications,
        // while reusing an id replaces the earlier one.
        if (!PermissionManager.isNotificationPermissionGranted(context)) {
            return
        }

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The intent has no extras, so tapping only brings up MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Resolve target notification sound
        val soundKey = NotificationSoundManager.getFriendRequestSound(context)
        val channelId = NotificationSounds.friendRequestChannelId(soundKey)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification_ronova)
            .setColor(0xFFF79300.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // An avatar is drawn only when a source is given. An unreadable source still yields the
        // initials circle, because createCircularAvatarBitmap catches its own decoding errors. A
        // URL source downloads on this thread.
        if (!senderAvatar.isNullOrBlank()) {
            try {
                val bitmap = createCircularAvatarBitmap(context, senderAvatar, senderName)
                builder.setLargeIcon(bitmap)
            } catch (e: Exception) {
                // Ignore avatar decoding exceptions to keep notifications running smoothly
            }
        }

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            // Degraded permission; do not crash
        }
    }

    /**
     * Displays an account & security alert on the separate security channel.
     */
    fun showSecurityNotification(
        context: Context,
        title: String,
        body: String,
        notificationId: Int = (System.currentTimeMillis() % 100000).toInt()
    ) {
        // Follows the same flow as showFriendNotification, without an avatar or a sound lookup.
        if (!PermissionManager.isNotificationPermissionGranted(context)) {
            return
        }

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Posts straight to CHANNEL_SECURITY_ID, so its sound comes from that channel's settings.
        val builder = NotificationCompat.Builder(context, CHANNEL_SECURITY_ID)
            .setSmallIcon(R.drawable.ic_notification_ronova)
            .setColor(0xFFF79300.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        try {
            // A SecurityException from notify is caught, and the alert is then not shown.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            // Secure fallback
        }
    }
}
