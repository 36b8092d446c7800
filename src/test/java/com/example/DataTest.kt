/*
 * Checks the repositories straight against Firebase, without any screen. Each test makes fresh
 * users and starts signed out, and an @After hook cancels every collector that Live started.
 * Writes made as a given user go inside asUser, while reads use runBlocking with first() for one
 * snapshot, or Live when a change must arrive while it is being listened to. Live moves flow
 * emissions onto a channel that the test thread polls, draining the main looper between polls so
 * listener callbacks can run.
 */
package com.example

import android.os.Looper
import com.example.data.model.ChatMessage
import com.example.data.model.ChatSettings
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserRepository
import com.example.data.repository.UserRepository.BlockStatus
import com.example.data.repository.observeBlockedStatus
import com.example.data.repository.observeMessages
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The data layer's rules under the friend, block and chat jobs (whose UI runs are in FriendsTest,
// ChatTest and ScreensTest): search, the request lifecycle, block status both ways, one user's
// writes heard live by another's listeners, and the Firestore fields the models read back.
@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * SupervisorJob keeps one collector's failure from cancelling the rest; Dispatchers.Default
     * keeps collection off the test thread, which is busy polling in await.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each test starts signed out, and its asUser blocks decide who is acting.
     */
    @Before fun signedOut() = Firebase.auth.signOut()

    @After fun stop() = scope.cancel()

    /**
     * Collects [flow] in the background; [await] waits for an emission that passes, running the
     * main-thread task callbacks (Task listeners) meanwhile.
     */
    private inner class Live<T>(flow: Flow<T>) {
        // An unlimited channel never suspends the collector, so every emission is kept, in order,
        // until await reads it.
        private val items = Channel<T>(Channel.UNLIMITED)
        init { scope.launch { flow.collect { items.send(it) } } }

        fun await(what: String, test: (T) -> Boolean): T {
            // Gives up after 5 seconds.
            val end = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < end) {
                // Idling the main looper runs the Task listener callbacks posted there, which is
                // what feeds new emissions into the flow.
                shadowOf(Looper.getMainLooper()).idle()
                val item = items.tryReceive().getOrNull()
                // Emissions failing [test] are dropped, so a stale earlier list is skipped; on a
                // match the looper is idled once more, so callbacks queued meanwhile have run
                // before the caller goes on.
                if (item == null) Thread.sleep(10) else if (test(item)) return item.also { shadowOf(Looper.getMainLooper()).idle() }
            }
            throw AssertionError("No emission: $what")
        }
    }

    @Test fun searchFindsOthersByExactCodeIgnoringCaseOrByName() {
        val ann = newUser("Ann")
        val ben = newUser("Ben")
        asUser(ann) {
            val repo = UserRepository(app)
            // Empty and blank queries return nothing, and searching one's own name does not return
            // oneself.
            assertTrue(repo.searchUserByCodeOrName("").isEmpty() && repo.searchUserByCodeOrName("  ").isEmpty())
            assertTrue(repo.searchUserByCodeOrName(ann.name).isEmpty())
            assertEquals(listOf(ben.uid), repo.searchUserByCodeOrName(ben.friendCode.lowercase()).map { it.id })
            // Code matching is exact: a code missing its last character does not find Ben, while a
            // lower-cased full code does.
            assertTrue(repo.searchUserByCodeOrName(ben.friendCode.dropLast(1)).none { it.id == ben.uid })
            // Name matching finds Ben from the last six characters of his name, upper-cased.
            assertEquals(listOf(ben.uid), repo.searchUserByCodeOrName(ben.name.takeLast(6).uppercase()).map { it.id })
        }
    }

    @Test fun requestArrivesLiveAndARejectedOneLeavesBothLists() {
        val ann = newUser("Ann")
        val ben = newUser("Ben")
        val repo = UserRepository(app)
        // Both profiles are read once up front; sendFriendRequest takes the receiver's profile,
        // then the sender's.
        val (pa, pb) = listOf(ann, ben).map { runBlocking { repo.observeUserProfile(it.uid).first()!! } }
        val incoming = Live(repo.observeIncomingRequests(ben.uid))
        val outgoing = Live(repo.observeOutgoingRequests(ann.uid))
        // Seeing the empty list first proves the listener is live before the request is written.
        incoming.await("no requests yet") { it.isEmpty() }

        asUser(ann) { repo.sendFriendRequest(pb, pa) }
        val request = incoming.await("Ann's request") { it.isNotEmpty() }.single()
        // The request carries Ann's uid and her name as the sender.
        assertEquals(ann.uid to ann.name, request.senderId to request.effectiveSenderName)
        outgoing.await("Ann's outgoing request") { it.singleOrNull()?.receiverId == ben.uid }
        asUser(ben) { repo.rejectFriendRequest(request) }
        incoming.await("rejected request gone, receiver side") { it.isEmpty() }
        outgoing.await("rejected request gone, sender side") { it.isEmpty() }
        // Rejecting adds no friendship on either side.
        assertTrue(runBlocking { repo.observeFriends(ann.uid).first().isEmpty() && repo.observeFriends(ben.uid).first().isEmpty() })
    }

    @Test fun blockIsSeenFromBothSidesAndUnblockClearsIt() {
        val ann = newUser("Ann")
        val ben = newUser("Ben")
        val repo = UserRepository(app)
        val annSide = Live(repo.observeBlockedStatus(ann.uid, ben.uid))
        val benSide = Live(repo.observeBlockedStatus(ben.uid, ann.uid))
        annSide.await("not blocked yet, my side") { !it.isAnyBlocked }
        benSide.await("not blocked yet, peer side") { !it.isAnyBlocked }

        asUser(ann) { repo.setFriendBlocked(ben.uid, true) }
        // BlockStatus is compared as a whole, so the other flag must stay false: Ann's block reads
        // as blockedByMe on her side and blockedByPeer on Ben's.
        annSide.await("blocked by me") { it == BlockStatus(blockedByMe = true) }
        benSide.await("blocked by peer") { it == BlockStatus(blockedByPeer = true) }

        asUser(ann) { repo.setFriendBlocked(ben.uid, false) }
        // Unblocking clears both flags for both viewers.
        annSide.await("unblocked, my side") { !it.isAnyBlocked }
        benSide.await("unblocked, peer side") { !it.isAnyBlocked }
    }

    @Test fun messageWrittenByOneIsHeardLiveByTheOtherAndDeleteReadsBackDeleted() {
        val ann = newUser("Ann")
        val ben = newUser("Ben")
        val chats = ChatRepository(app)
        val chatId = chats.getChatId(ann.uid, ben.uid)
        val messages = Live(chats.observeMessages(chatId))
        messages.await("no messages yet") { it.isEmpty() }

        asUser(ben) { chats.sendMessage(chatId, ann.uid, ben.name, "oops") }
        val sent = messages.await("Ben's message") { it.isNotEmpty() }.single()
        assertEquals("oops" to false, sent.text to sent.isDeleted)
        // Ben deletes his own message with no further flags; it reads back marked deleted, with
        // placeholder text instead of "oops".
        asUser(ben) { chats.deleteMessage(chatId, sent.id) }
        val deleted = messages.await("deleted message") { it.singleOrNull()?.isDeleted == true }.single()
        assertEquals("This message was deleted", deleted.text)
    }

    @Test fun legacyIsPinnedFieldIsReadAsPinned() {
        val ann = newUser("Ann")
        val ben = newUser("Ben")
        val repo = UserRepository(app)
        asUser(ann) {
            // A friend document written directly with the old "isPinned" field; the model must
            // still report it as pinned through both properties.
            repo.db.collection("users").document(ann.uid).collection("friends").document(ben.uid)
                .set(mapOf("friendId" to ben.uid, "friendName" to ben.name, "isPinned" to true)).await()
            val friend = repo.observeFriends(ann.uid).first().single()
            assertTrue(friend.pinned && friend.isPinned)
        }
    }

    @Test fun savedMessageAndChatSettingsLeaveUnsetTimesEmpty() {
        val ann = newUser("Ann")
        val ben = newUser("Ben")
        val chats = ChatRepository(app)
        val chatId = chats.getChatId(ann.uid, ben.uid)
        asUser(ann) {
            // A message written directly with no times set; on reading, createdAt is filled while
            // delivered, read and deleted times stay null.
            chats.db.collection("chats").document(chatId).collection("messages").document("m1")
                .set(ChatMessage(senderId = ann.uid, receiverId = ben.uid, text = "hi")).await()
            val message = chats.observeMessages(chatId).first().single()
            assertNotNull(message.createdAt)
            assertNull(message.deliveredAt ?: message.readAt ?: message.deletedAt)
            chats.db.collection("users").document(ann.uid).collection("chatSettings").document(ben.uid)
                .set(ChatSettings(muted = true)).await()
            // Waits past null emissions for the settings document just written, whose clearedAt
            // must stay null.
            val settings = chats.observeChatSettings(ann.uid, ben.uid).first { it != null }!!
            assertTrue(settings.muted)
            assertNull(settings.clearedAt)
        }
    }
}
