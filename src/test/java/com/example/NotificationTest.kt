/*
 * Tests the app's system notifications end to end under Robolectric. Test users are set up with
 * shared helpers, friends write messages through ChatRepository, and each check reads the
 * notifications that the shadow NotificationManager has recorded. Intents stored in content and
 * action PendingIntents are taken from their shadows and replayed, either as an activity launch or
 * as a broadcast. This checks that opening, replying and marking as read reach the chat data and
 * clear the notification. Other cases cover muted, blocked and open chats, the delayed
 * connection-loss alert and friend-request notifications.
 */
package com.example

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserRepository
import com.example.data.repository.observeMessages
import com.example.ui.util.ConnectionAlerts
import com.example.ui.util.KEY_TEXT_REPLY
import com.example.ui.util.RonovaNotificationHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val granted = GrantedAndSignedOut()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so every access reads what is posted at that moment rather than keeping a
     * snapshot.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Gives null when a notification has no EXTRA_TEXT, so such a notification never equals a
     * searched text.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Sender-side and receiver-side code both derive the chat id from the same two uids, so both
     * address one chat.
     */
    private fun chatId(a: TestUser, b: TestUser) = ChatRepository(app).getChatId(a.uid, b.uid)

    /** Each friend has a chat with [me] that already holds a message from [me], so the next one counts as new. */
    private fun sessionWithChats(me: TestUser, vararg friends: TestUser) {
        // Friendships are made before signIn, so the session starts with every chat already in
        // place.
        friends.forEach { befriendThroughApp(me, it) }
        signIn(me)
        // Runs as the signed-in user and is addressed to the friend, so these greetings come from
        // me; waiting for each one on screen means the later friend message is the newest one in
        // the chat.
        friends.forEach { f -> runBlocking { ChatRepository(app).sendMessage(chatId(me, f), f.uid, me.name, "hello ${f.name}") } }
        rule.waitForText("Online • Realtime active")
        friends.forEach { rule.waitForText("hello ${it.name}") }
        rule.waitForIdle()
    }

    /**
     * Runs under asUser(friend) and addresses me, the reverse direction of the greetings.
     */
    private fun friendSends(friend: TestUser, me: TestUser, text: String) =
        asUser(friend) { ChatRepository(app).sendMessage(chatId(me, friend), me.uid, friend.name, text) }

    private fun awaitMessageNotification(text: String): Notification {
        // Polls for up to 5 seconds. The following single also fails if two posted notifications
        // carry the same text.
        rule.waitUntil(5_000) { notifications.any { it.text() == text } }
        return notifications.single { it.text() == text }
    }

    /**
     * single makes the lookup fail unless exactly one action has that title.
     */
    private fun Notification.action(title: String) = actions.single { it.title == title }

    @Test fun friendMessagePostsOneNotificationThatOpensTheChat() {
        val me = newUser("Zed")
        val bob = newUser("Bob")
        sessionWithChats(me, bob)
        friendSends(bob, me, "are you there?")
        val n = awaitMessageNotification("are you there?")
        rule.waitForIdle()
        // After idling, exactly one notification exists: the earlier greetings posted none, and
        // the friend's message was posted only once.
        assertEquals(1, notifications.size)

        // savedIntent is the Intent that the shadow recorded for the content PendingIntent. It is
        // launched in a scenario that use closes afterwards.
        val open = shadowOf(n.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(open).use {
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Type a message").fetchSemanticsNodes().isNotEmpty() }
            // Beside the chat list of the first activity: the conversation's header and its message.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("are you there?").fetchSemanticsNodes().size >= 2 }
            // The friend's name must also appear at least twice, once in the list and once in the
            // opened conversation.
            assertTrue(rule.onAllNodesWithText(bob.name).fetchSemanticsNodes().size >= 2)
        }
    }

    @Test fun messagesWithNoSenderIdShowOnlyTheirOwnText() {
        // Called directly, with no sender id, so no chat is involved.
        RonovaNotificationHelper.showMessageNotification(app, "Ann", "from ann")
        awaitMessageNotification("from ann")
        RonovaNotificationHelper.showMessageNotification(app, "Bob", "from bob")
        val n = awaitMessageNotification("from bob")
        // extractMessagingStyleFromNotification returns null for a notification without
        // MessagingStyle, so !! also requires that style. The list must hold Bob's text alone,
        // without Ann's earlier message.
        assertEquals(listOf("from bob"), NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() })
    }

    @Test fun replyActionSendsTheReplyIntoTheChat() {
        val me = newUser("Zed")
        val bob = newUser("Bob")
        sessionWithChats(me, bob)
        friendSends(bob, me, "lunch?")
        val reply = awaitMessageNotification("lunch?").action("Reply")
        // The Intent constructor copies the stored intent, and the RemoteInput result under
        // KEY_TEXT_REPLY is added to the copy, as if typed into the notification.
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putCharSequence(KEY_TEXT_REPLY, "on my way") })
        // The broadcast is delivered on the main looper, so idling it runs the receiver before
        // polling begins.
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitUntil(5_000) {
            // first() takes the current message list once per poll; the check passes once a
            // message from me with the reply text is stored.
            runBlocking { ChatRepository(app).observeMessages(chatId(me, bob)).first() }.any { it.senderId == me.uid && it.text == "on my way" }
        }
        // After the reply, the notification is expected to be cancelled.
        rule.waitUntil(5_000) { notifications.isEmpty() }
    }

    @Test fun markAsReadMarksTheFriendsMessagesSeenAndClearsTheNotification() {
        val me = newUser("Zed")
        val bob = newUser("Bob")
        sessionWithChats(me, bob)
        friendSends(bob, me, "ping")
        val markRead = awaitMessageNotification("ping").action("Mark as read")
        app.sendBroadcast(shadowOf(markRead.actionIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitUntil(5_000) {
            // all() would also pass on an empty list, but the friend's "ping" ensures there is at
            // least one message to check.
            runBlocking { ChatRepository(app).observeMessages(chatId(me, bob)).first() }.filter { it.senderId == bob.uid }.all { it.status == "seen" }
        }
        rule.waitUntil(5_000) { notifications.isEmpty() }
    }

    @Test fun mutedBlockedOrOpenChatsPostNoNotification() {
        val me = newUser("Zed")
        val muted = newUser("Mia")
        val blocked = newUser("Bea")
        val open = newUser("Dan")
        val other = newUser("Cleo")
        befriendThroughApp(me, blocked)
        // Bea's message is written before the block is set, so the chat has a last message to edit
        // later.
        asUser(blocked) { ChatRepository(app).sendMessage(chatId(me, blocked), me.uid, blocked.name, "before block") }
        sessionWithChats(me, muted, open, other)
        // Mute and block are both set by the signed-in user.
        runBlocking { UserRepository(app).run { setFriendMuted(muted.uid, true); setFriendBlocked(blocked.uid, true) } }
        rule.waitForIdle()

        friendSends(muted, me, "muted news")
        // A blocked friend cannot send; editing the last message still changes the chat's snippet.
        asUser(blocked) {
            val chatRepository = ChatRepository(app)
            // first().last() takes the newest message in the current list; this requires the chat
            // to hold one.
            val last = chatRepository.observeMessages(chatId(me, blocked)).first().last()
            chatRepository.updateMessage(chatId(me, blocked), last.id, "edited while blocked")
        }
        // Waiting for the muted message on screen shows that it arrived, even though no
        // notification is expected for it.
        rule.waitForText("muted news")
        // Opening Dan's chat makes it the open chat, so his next message is shown in place rather
        // than notified.
        rule.onNodeWithText(open.name).performClick()
        rule.waitForText("Type a message")
        friendSends(open, me, "seen in the open chat")
        rule.waitForText("seen in the open chat")
        rule.waitForIdle()
        friendSends(other, me, "loud news")
        awaitMessageNotification("loud news")
        rule.waitForIdle()
        // Only the message from the unmuted, unblocked, closed chat is posted; the three other
        // cases posted nothing.
        assertEquals(listOf("loud news"), notifications.map { it.text() })
    }

    @Test fun connectionLossOverFiveSecondsAlertsOnlyWhileAlertsAreOn() {
        val me = newUser("Zed")
        signIn(me)
        rule.waitForText("Online • Realtime active")
        // singleOrNull gives null when nothing is posted on that channel, and fails if there are
        // two.
        fun alert() = notifications.singleOrNull { it.channelId == ConnectionAlerts.CHANNEL_CONNECTION_ID }

        setNetwork(false)
        rule.waitForText("Offline • Reconnecting...")
        // mainClock drives the Compose test clock. At 4 s offline there is still no alert; 2 s
        // later, past 5 s, one must appear.
        rule.mainClock.advanceTimeBy(4_000)
        assertEquals(null, alert())
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitUntil(5_000) { alert() != null }
        assertEquals("You went offline", alert()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Back online, 6 s later the alert must be removed.
        setNetwork(true)
        rule.mainClock.advanceTimeBy(6_000)
        rule.waitUntil(5_000) { alert() == null }

        // With alerts turned off in the profile, 8 s offline, well past the 5 s threshold, must
        // post nothing.
        runBlocking { UserRepository(app).updateConnectionAlerts(false) }
        rule.mainClock.advanceTimeBy(3_000)
        setNetwork(false)
        rule.mainClock.advanceTimeBy(8_000)
        rule.waitForIdle()
        assertEquals(null, alert())
    }

    @Test fun onlyNewFriendRequestsFromUnblockedSendersNotify() {
        val me = newUser("Zed")
        val early = newUser("Cid")
        val blocked = newUser("Bea")
        val ann = newUser("Ann")
        // Reads a user's profile as that user; !! requires the profile to exist.
        fun profile(u: TestUser) = asUser(u) { UserRepository(app).observeUserProfile(u.uid).first()!! }
        // The recipient's profile is passed first and the sender's second; both are read before
        // the request is sent as the sender.
        fun requestFrom(u: TestUser) { val mine = profile(me); val theirs = profile(u); asUser(u) { UserRepository(app).sendFriendRequest(mine, theirs) } }
        // Cid's request is stored before sign-in, so it already exists when the session starts and
        // is expected not to notify.
        requestFrom(early)
        signIn(me)
        rule.waitForText("Online • Realtime active")
        rule.waitForIdle()
        // The block is set before Bea's request, so her request arrives from an already-blocked
        // sender.
        runBlocking { UserRepository(app).setFriendBlocked(blocked.uid, true) }
        requestFrom(blocked)
        requestFrom(ann)
        rule.waitUntil(5_000) { notifications.isNotEmpty() }
        rule.waitForIdle()
        // Of the three requests, only Ann's is expected to produce a notification.
        assertEquals(listOf("${ann.name} sent you a friend request"), notifications.map { it.text() })
    }
}
