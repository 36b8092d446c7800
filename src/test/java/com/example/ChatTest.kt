/*
 * Drives MainActivity under Robolectric through two-person chat flows: sending with delivery and
 * seen ticks, editing and deleting, stickers and photos with the receiver's gallery auto-save,
 * header menu actions, clearing a chat, and per-chat wallpaper. ChatTest builds Ann and Bob and
 * befriends them when each instance is created, so every test starts from an existing friendship
 * and a known chat id. Tests then switch the one device between the two sessions, while sendAs
 * seeds messages through the repository without touching the screen. ChatRulesTest checks the
 * chat-list time labels, and how deleting messages recomputes the chat list snippet, straight
 * against the repository.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.data.model.WallpaperCatalogue
import com.example.data.repository.ChatRepository
import com.example.data.repository.observeMessages
import com.example.ui.chat.formatWhatsAppChatTime
import com.example.ui.util.AutoSaveManager
import com.example.ui.util.WallpaperManager
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule at order 1
     * launches MainActivity.
     */
    @get:Rule(order = 0) val granted = GrantedAndSignedOut()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Repository used outside the UI, to read stored messages and chat rooms for assertions.
     */
    private val chats = ChatRepository(app)
    private val a = newUser("Ann")
    private val b = newUser("Bob")
    /**
     * Id of the Ann–Bob chat. sendAs passes (sender, receiver), so Bob's sendAs calls ask for (b,
     * a), and those messages still show in Ann's open chat with Bob: the tests expect the same id
     * in either order.
     */
    private val chatId = chats.getChatId(a.uid, b.uid)

    /**
     * Field initialisers and this block run when JUnit creates the instance, before either rule's
     * setup, so the friendship exists before the activity starts.
     */
    init { befriendThroughApp(a, b) }

    /** The app on this device moves to [user]'s session, through the sign-in screen. */
    private fun switchTo(user: TestUser) { Firebase.auth.signOut(); rule.waitForIdle(); signIn(user) }
    /**
     * Waiting for the composer placeholder confirms the conversation screen is open before
     * anything is typed or sent.
     */
    private fun openChat(name: String) { rule.waitForText(name).performClick(); rule.waitForText("Type a message") }
    /**
     * Replacing rather than appending means no text left from an earlier send leaks into this one;
     * send does not wait for the message to appear.
     */
    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }
    /**
     * Opens the header overflow menu and taps the item once it is shown.
     */
    private fun menu(item: String) { rule.onNodeWithContentDescription("More options").performClick(); rule.waitForText(item).performClick() }
    private fun longPress(text: String) = rule.waitForText(text).performTouchInput { longClick() }
    /**
     * Searching the unmerged tree counts each icon inside a bubble on its own, so two sent
     * messages give two "Delivered" nodes.
     */
    private fun count(description: String) = rule.onAllNodesWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNodes().size
    /**
     * Polls the condition with a 5-second limit, failing the test if it never holds.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(5_000, condition)
    /**
     * Blocks for the chat's first message snapshot, to assert on what was actually stored rather
     * than what is drawn.
     */
    private fun messages() = runBlocking { chats.observeMessages(chatId).first() }
    /**
     * Writes as [user] inside asUser, through a new repository, without driving the screen;
     * ChatTest uses this to seed messages and to test sending from the other side.
     */
    private fun sendAs(user: TestUser, to: TestUser, text: String) =
        asUser(user) { ChatRepository(app).sendMessage(chats.getChatId(user.uid, to.uid), to.uid, user.name, text) }

    @Test fun friendsChatWithTicks() {
        signIn(a)
        rule.waitForText("No messages yet")
        openChat(b.name)
        // An empty composer and a whitespace-only text must both store nothing, which the empty
        // snapshot after idle confirms.
        rule.onNodeWithContentDescription("Send").performClick()
        send("   ")
        rule.waitForIdle()
        assertTrue(messages().isEmpty())
        send("hello")
        send("second")
        rule.waitForText("second")
        // Bob has not opened the chat yet, so both messages show "Delivered" and none "Seen".
        waitUntil { count("Delivered") == 2 }
        assertEquals(0, count("Seen"))

        switchTo(b)
        rule.waitForText("second")
        // Bob has exactly one chat room; its last message time, formatted the way the chat list
        // labels it, must appear on his screen.
        val room = runBlocking { chats.observeUserChats(b.uid).first().single() }
        rule.waitForText(formatWhatsAppChatTime(room.lastMessageTimestamp!!))
        openChat(a.name)
        rule.waitForText("hello")
        send("hi Ann")
        rule.waitForText("hi Ann")

        switchTo(a)
        openChat(b.name)
        rule.waitForText("hi Ann")
        // Bob has now opened the chat, so Ann's two earlier messages turn to "Seen".
        waitUntil { count("Seen") == 2 }
    }

    @Test fun editAndDeleteMessages() {
        // Three messages from Ann are stored before anyone signs in, so they are waiting when the
        // chat opens.
        listOf("one", "two", "three").forEach { sendAs(a, b, it) }
        signIn(a)
        openChat(b.name)
        longPress("one")
        rule.onNodeWithText("Edit").performClick()
        rule.waitForText("Edit message")
        // The edit field is found by its prefilled text, which is the message being edited.
        rule.onNode(hasSetTextAction() and hasText("one")).performTextReplacement("one fixed")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("one fixed")
        // An edited message carries an "edited" marker next to its new text.
        rule.waitForText("edited")
        longPress("two")
        rule.onNodeWithText("Delete").performClick()
        // Deleting for everyone leaves a placeholder bubble, which Bob also sees after switching.
        rule.waitForText("Delete for everyone").performClick()
        rule.waitForText("This message was deleted")

        switchTo(b)
        openChat(a.name)
        rule.waitForText("This message was deleted")
        rule.waitForText("one fixed")
        longPress("three")
        rule.onNodeWithText("Delete").performClick()
        // Bob is not the sender of "three", so the delete dialog offers only "Delete for me".
        rule.waitForText("Delete for me")
        assertTrue(rule.hasNoText("Delete for everyone"))
        rule.onNodeWithText("Delete for me").performClick()
        waitUntil { rule.hasNoText("three") }

        switchTo(a)
        openChat(b.name)
        // Delete for me hid the message only on Bob's side; Ann still sees it.
        rule.waitForText("three")
    }

    @Test fun stickerAndPhotoShowAndThePhotoIsSavedOnceByTheReceiver() {
        val jpeg = File(app.cacheDir, "pic.jpg")
        // A 16×16 JPEG in the cache stands as the picked photo; its bytes are later compared with
        // what reached the gallery.
        jpeg.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val gallery = ByteArrayOutputStream()
        (1..3).forEach { shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$it")) { gallery } }
        signIn(a)
        openChat(b.name)
        rule.onNodeWithContentDescription("Stickers").performClick()
        rule.waitForText("Sticker 02")
        rule.onNodeWithContentDescription("Sticker 01").performClick()
        // Exactly one node described "Sticker" means the sent sticker is shown once in the
        // conversation.
        waitUntil { count("Sticker") == 1 }
        rule.waitForText("Sticker 01")
        // Send photo starts an activity for result; the test answers that intent with RESULT_OK
        // and the JPEG's file URI, as a picker would.
        rule.onNodeWithContentDescription("Send photo").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        waitUntil { count("Photo") == 1 }
        // Tapping the photo opens a viewer offering "Delete photo"; closing it must remove every
        // "Close" node before the test moves on.
        rule.onAllNodesWithContentDescription("Photo")[0].performClick()
        rule.onNodeWithContentDescription("Delete photo").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        waitUntil { count("Close") == 0 }

        switchTo(b)
        openChat(a.name)
        // The photo is the newest stored message; its id keys the auto-save record that
        // isMessagePhotoSaved checks.
        val photo = messages().last()
        // Opening the chat as the receiver triggers the auto-save of Ann's photo.
        waitUntil { AutoSaveManager.isMessagePhotoSaved(app, photo.id) }
        // Leaving and reopening the chat gives the app a second chance to save; the counts below
        // prove it does not.
        rule.onNodeWithContentDescription("Back").performClick()
        openChat(a.name)
        // The pause lets any save started by the reopening run before the inserts are counted.
        Thread.sleep(300)
        rule.waitForIdle()
        // Only inserts into the external images table count: exactly one means the photo was saved
        // once, and the buffer must hold the JPEG's exact bytes.
        val inserts = shadowOf(app.contentResolver).insertStatements.filter { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals(1, inserts.size)
        assertArrayEquals(jpeg.readBytes(), gallery.toByteArray())

        // Saving it again reports success on the main thread, as the first save does.
        var onMain: Boolean? = null
        // Runs on an IO thread so the callback's thread can be told apart from the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            AutoSaveManager.saveImageToGallery(app, photo.id, photo.imageUrl!!, onSuccess = { onMain = Looper.myLooper() == Looper.getMainLooper() })
        }
        // Idling the main looper on each poll runs a callback posted there; onMain stays null
        // until onSuccess has run.
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); onMain != null }
        assertEquals(true, onMain)
    }

    @Test fun pinMuteRenameAndBlockFromTheHeader() {
        // Amy is a third friend whose chat is used at the end to check the list order.
        val c = newUser("Amy")
        befriendThroughApp(a, c)
        signIn(a)
        openChat(b.name)
        menu("Pin chat")
        rule.waitForText("Chat pinned")
        menu("Mute notifications")
        // Reopening the menu shows the toggled labels, proving both pin and mute took effect.
        rule.onNodeWithContentDescription("More options").performClick()
        rule.waitForText("Unpin chat")
        rule.waitForText("Unmute notifications")
        rule.onNodeWithText("Edit nickname").performClick()
        // The nickname field is found by its "Nickname" label text.
        rule.onNode(hasSetTextAction() and hasText("Nickname")).performTextInput("Bobby")
        rule.onNodeWithText("Save").performClick()
        // The dialog's hint vanishing means the nickname dialog has closed.
        waitUntil { rule.hasNoText("Set a custom nickname") }
        rule.waitForText("Bobby")

        menu("Block user")
        rule.waitForText("You blocked this user. Unblock to send messages.")
        // While Ann's block stands, a send from Bob is refused with IllegalStateException carrying
        // this exact message.
        val refused = assertThrows(IllegalStateException::class.java) { sendAs(b, a, "let me in") }
        assertEquals("Messaging is unavailable because this conversation is blocked.", refused.message)
        rule.onNodeWithText("Unblock").performClick()
        rule.waitForText("Type a message")
        // After unblocking, Bob's send goes through and appears live in Ann's open chat.
        sendAs(b, a, "back again")
        rule.waitForText("back again")

        // Amy writes last and sorts first by name too: only the pin keeps Bobby above her.
        sendAs(c, a, "newest")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("newest")
        // A smaller top bound means higher on screen, so Bobby's row must sit above Amy's.
        assertTrue(rule.waitForText("Bobby").getBoundsInRoot().top < rule.onNodeWithText(c.name).getBoundsInRoot().top)
    }

    @Test fun clearChatHidesEarlierMessagesForMeOnly() {
        sendAs(b, a, "before clear")
        signIn(a)
        openChat(b.name)
        rule.waitForText("before clear")
        menu("Clear chat")
        rule.waitForText("Clear chat?")
        rule.onNodeWithText("Clear chat").performClick()
        // Clearing hides the earlier message; the later one still shows up, and the composer stays
        // available.
        waitUntil { rule.hasNoText("before clear") }
        sendAs(b, a, "after clear")
        rule.waitForText("after clear")
        assertTrue(rule.hasNoText("before clear") && !rule.hasNoText("Type a message"))

        switchTo(b)
        openChat(a.name)
        // Clearing was for Ann only: Bob still sees the message from before the clear.
        rule.waitForText("before clear")
        rule.waitForText("after clear")
    }

    @Test fun chosenWallpaperStaysForThatChat() {
        signIn(a)
        openChat(b.name)
        menu("Wallpaper")
        rule.waitForText("Chat wallpaper")
        rule.waitForText("Wallpaper 01")
        rule.onNodeWithContentDescription("Wallpaper 01").performClick()
        rule.onNodeWithText("Set wallpaper").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        // Leaving and reopening the chat checks that the choice is kept beyond the screen that
        // made it.
        openChat(b.name)
        // This chat's effective wallpaper is the first catalogue item's url, while another chat id
        // gets null, so the choice applies per chat.
        assertEquals(WallpaperCatalogue.items[0].url, WallpaperManager.getEffectiveWallpaper(rule.activity, chatId))
        assertNull(WallpaperManager.getEffectiveWallpaper(rule.activity, chats.getChatId(a.uid, "someone-else")))
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @get:Rule val granted = GrantedAndSignedOut()

    /**
     * Chat-list labels: the same day gives the clock time, one day back gives "Yesterday", two to
     * six days back the weekday name, and seven days back a short date. Expected strings use the
     * default locale to match the formatter.
     */
    @Test fun chatListTimeLabels() {
        // Subtracts [days] from [field], so passing Calendar.YEAR goes back a whole year.
        fun daysAgo(days: Int, field: Int = Calendar.DAY_OF_YEAR) = Calendar.getInstance().apply { add(field, -days) }.time
        fun label(date: Date) = formatWhatsAppChatTime(Timestamp(date))
        fun format(pattern: String, date: Date) = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
        val now = Date()
        assertEquals(format("h:mm a", now), label(now))
        assertEquals("Yesterday", label(daysAgo(1)))
        assertEquals(format("EEEE", daysAgo(2)), label(daysAgo(2)))
        assertEquals(format("EEEE", daysAgo(6)), label(daysAgo(6)))
        assertEquals(format("M/d/yy", daysAgo(7)), label(daysAgo(7)))
        // Same day of the year, a year ago: a date, not today's clock time.
        assertEquals(format("M/d/yy", daysAgo(1, Calendar.YEAR)), label(daysAgo(1, Calendar.YEAR)))
    }

    @Test fun deletingRecomputesTheChatListSnippet() {
        val me = newUser("Dee")
        val peer = newUser("Eve")
        signIn(me)
        val repo = ChatRepository(app)
        val chatId = repo.getChatId(me.uid, peer.uid)
        runBlocking {
            suspend fun room() = repo.observeUserChats(me.uid).first().single { it.id == chatId }
            repo.sendMessage(chatId, peer.uid, me.name, " \n ")
            // A whitespace-only message is not stored and creates no chat room, so Dee's chat list
            // stays empty.
            assertTrue(repo.observeUserChats(me.uid).first().isEmpty())
            // A photo with empty text, a sticker and a text message, in that order; the
            // destructuring at 281 relies on observeMessages listing them oldest first.
            repo.sendMessage(chatId, peer.uid, me.name, "", imageUrl = "file:///photo.jpg")
            repo.sendMessage(chatId, peer.uid, me.name, "", messageType = "sticker", stickerId = "sticker_01")
            repo.sendMessage(chatId, peer.uid, me.name, "last")
            val (photo, sticker, last) = repo.observeMessages(chatId).first()

            // Hidden for me only: the snippet both members see stays.
            repo.deleteMessage(chatId, last.id, deleteForEveryone = false, currentUserId = me.uid)
            assertEquals("last", room().lastMessage)
            // Without currentUserId, the delete removes "last" from the room's snippet too: it
            // recomputes from the newest remaining message, the sticker, taking its label and
            // createdAt.
            repo.deleteMessage(chatId, last.id, deleteForEveryone = false)
            assertEquals("Sticker", room().lastMessage)
            assertEquals(sticker.createdAt, room().lastMessageTimestamp)
            repo.deleteMessage(chatId, sticker.id, deleteForEveryone = false)
            assertEquals("Photo", room().lastMessage)
            // Deleting the photo for everyone turns the snippet into "Message deleted".
            repo.deleteMessage(chatId, photo.id, deleteForEveryone = true, currentUserId = me.uid)
            assertEquals("Message deleted", room().lastMessage)
            repo.deleteMessage(chatId, photo.id, deleteForEveryone = false)
            // Once no message is left, the snippet text and its sender id are both empty.
            assertEquals("" to "", room().let { it.lastMessage to it.lastMessageSenderId })
        }
    }
}
