/*
 * Runs friend flows in MainActivity for several users on one device, switching sessions with
 * switchTo, which waits for the realtime status line each time. Requests, friendships and blocks
 * for other users are seeded through the repository inside asUser, and setPresence writes presence
 * straight into the Realtime Database as another user's device would. Semantics matchers built by
 * row and waitFor check a single list row and wait for it to appear or go. top and assertOrder
 * compare vertical positions to check how lists are sorted.
 */
package com.example

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.data.repository.UserRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.database.ServerValue
import com.google.firebase.database.database
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Friends: search and requests, presence on the Active tab, a friend's profile actions and My Friends,
// driven from MainActivity with several users on the in-memory Firebase.
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @get:Rule(order = 0) val granted = GrantedAndSignedOut()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so the repository is built on first use inside a test, after both rules have set up.
     */
    private val repo by lazy { UserRepository(app) }

    /**
     * Blocks for the user's first profile emission and fails if it is null.
     */
    private suspend fun profile(u: TestUser) = repo.observeUserProfile(u.uid).first()!!

    /** [from] sends [to] a friend request through the app's repository. */
    private fun request(from: TestUser, to: TestUser) = asUser(from) { repo.sendFriendRequest(profile(to), profile(from)) }

    /**
     * Sets state, lastChanged and heartbeat together; [at] defaults to the server's time, and an
     * epoch-millis value backdates it, so now minus five minutes reads "Last seen 5 minutes ago".
     */
    private fun setPresence(u: TestUser, state: String, at: Any = ServerValue.TIMESTAMP) {
        Firebase.database.getReference("presence/${u.uid}").setValue(mapOf("state" to state, "lastChanged" to at, "heartbeat" to at))
    }

    /** Signs the running app out, then [u] in, as a person switching accounts would. */
    private fun switchTo(u: TestUser) {
        Firebase.auth.signOut()
        rule.waitForIdle()
        signIn(u)
        // Waits for the status line showing, so the next step acts on the new session's screen.
        rule.waitForText("Online • Realtime active")
    }

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun clickDesc(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    /**
     * Filter and sort chips are the selectable nodes carrying the label.
     */
    private fun chip(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    private fun type(query: String) = rule.onNode(hasSetTextAction()).performTextReplacement(query)
    /**
     * Matches one node whose merged texts include [name] as part of a text and each of [texts] as
     * a whole text, i.e. a single list row with all those labels.
     */
    private fun row(name: String, vararg texts: String) =
        texts.fold(hasText(name, substring = true)) { m, t -> m and hasText(t) }

    /**
     * Waits until some node matches, or with present = false until none does.
     */
    private fun waitFor(m: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * onNode needs exactly one match, so each name must appear only once on screen when this is
     * called.
     */
    private fun top(name: String) = rule.onNode(hasText(name, substring = true)).fetchSemanticsNode().boundsInRoot.top
    /**
     * Sorting by vertical position must leave [names] unchanged, meaning they appear top to bottom
     * in the order given.
     */
    private fun assertOrder(vararg names: String) = assertEquals(names.toList(), names.sortedBy(::top))

    private fun openMyFriends(via: String) {
        // The header avatar button shows the username's initial ("ann_...").
        rule.onNode(hasText("A") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // Opens the My friends screen through the menu entry named by [via].
        click(via)
        click("My friends")
    }

    @Test fun searchSendAcceptAndReject() {
        val a = newUser("Ann"); val b = newUser("Bob"); val c = newUser("Cid")
        switchTo(a)
        click("Friends")
        clickDesc("Search")
        rule.waitForText("Search friends by ID or name...")
        // Ann searches by Bob's exact friend code and Cid by name; each result offers "Add
        // friend".
        type(b.friendCode)
        rule.waitForText(b.name)
        click("Add friend")
        rule.waitForText("Request sent")
        type(c.name)
        rule.waitForText(c.friendCode)
        click("Add friend")
        rule.waitForText("Request sent")
        // A nanoTime suffix makes a query that no user matches.
        type("nobody-${System.nanoTime()}")
        rule.waitForText("No users found")

        switchTo(b)
        click("Friends")
        rule.waitForText("Wants to be friends")
        clickDesc("Accept")
        waitFor(hasText("Wants to be friends"), present = false)
        rule.waitForText(a.name)
        // Bob accepted Ann's request only; Cid, who got a request too, is not among his friends.
        assertTrue(rule.hasNoText(c.name))

        switchTo(c)
        click("Friends")
        rule.waitForText("Wants to be friends")
        clickDesc("Reject")
        waitFor(hasText("Wants to be friends"), present = false)
        // Cid rejected the request, so he ends with no friends.
        rule.waitForText("No friends yet")

        switchTo(a)
        click("Friends")
        rule.waitForText(b.name)
        // Ann ends as Bob's friend only, as Cid rejected her.
        assertTrue(rule.hasNoText(c.name))
    }

    @Test fun activeTabFollowsPresence() {
        val a = newUser("Ann"); val b = newUser("Bob")
        befriendThroughApp(a, b)
        switchTo(b) // B's session marks B online, and signing out marks B offline
        switchTo(a)
        click("Active")
        // Bob signed out moments ago, so his row reads "Last seen just now".
        waitFor(row(b.name, "Last seen just now"))
        setPresence(b, "online")
        waitFor(row(b.name, "Online"))
        setPresence(b, "offline", System.currentTimeMillis() - 5 * 60_000)
        waitFor(row(b.name, "Last seen 5 minutes ago"))
    }

    @Test fun profileRenamePinMuteBlockReportRemove() {
        val a = newUser("Ann"); val b = newUser("Bob")
        befriendThroughApp(a, b)
        switchTo(a)
        openMyFriends(via = "Settings")
        chip("Pinned")
        // No friend is pinned yet, so the Pinned filter is empty.
        rule.waitForText("No friends match this filter")
        chip("All")
        clickDesc("View Details")

        click("Rename")
        type("Bobby")
        click("Save")
        // The profile keeps showing the real name after renaming; the nickname shows in the lists.
        rule.waitForText("Name: ${b.name}")
        click("Pin to top"); rule.waitForText("Unpin from top")
        click("Mute notifications"); rule.waitForText("Unmute notifications")
        click("Block"); rule.waitForText("Unblock")
        rule.waitForText("User blocked")
        clickDesc("Back") // to My Friends
        clickDesc("Back") // to the tabs
        click("Friends")
        // The Friends tab row shows the nickname, the Blocked label, and the Pinned and Muted
        // icons.
        waitFor(row("Bobby", "Blocked") and hasContentDescription("Pinned") and hasContentDescription("Muted"))

        openMyFriends(via = "Profile")
        // Bob is pinned, muted and blocked, so each of these filters keeps his row.
        for (filter in listOf("Pinned", "Muted", "Blocked")) {
            chip(filter)
            waitFor(row("Bobby", "Blocked"))
        }
        chip("Online")
        // Bob has no presence written in this test, so the Online filter is empty.
        rule.waitForText("No friends match this filter")

        chip("All")
        clickDesc("View Details")
        click("Unblock")
        // Unblocking brings back the Block action, and the Blocked filter empties.
        waitFor(hasText("Block") and hasClickAction())
        clickDesc("Back")
        chip("Blocked")
        rule.waitForText("No friends match this filter")

        chip("All")
        clickDesc("View Details")
        click("Report")
        click("Spam")
        click("Submit report")
        waitFor(hasText("Submit report"), present = false)
        val report = runBlocking { repo.observeMyReports(a.uid).first() }.single()
        // The report stores Bob's uid, the nickname as his name, and the chosen reason.
        assertEquals(listOf(b.uid, "Bobby", "Spam"), listOf(report.reportedUserId, report.reportedUserName, report.reason))

        click("Remove friend")
        click("Remove")
        // Removing returns to My Friends, and Bob's own list is empty too, so the friendship is
        // gone on both sides.
        rule.waitForText("No friends yet") // back on My Friends
        switchTo(b)
        click("Friends")
        rule.waitForText("No friends yet")
    }

    @Test fun searchResultShowsTheRelation() {
        val a = newUser("Ann"); val friend = newUser("Fay"); val sender = newUser("Sam")
        val invited = newUser("Ian"); val blocked = newUser("Bea"); val stranger = newUser("Stu")
        befriendThroughApp(friend, a)
        request(sender, a)
        request(a, invited)
        befriendThroughApp(blocked, a)
        // Ann blocks Bea after they became friends, so both relations stand at once.
        asUser(a) { repo.setFriendBlocked(blocked.uid, true) }
        switchTo(a)
        click("Friends")
        clickDesc("Search")
        // Each relation shows its own action on the search result.
        for ((u, shown) in listOf(friend to "Message", sender to "Request received", invited to "Request sent")) {
            type(u.name)
            rule.waitForText(shown)
        }
        type(stranger.name)
        waitFor(hasText("Add friend") and hasClickAction())
        // A block outranks the friendship; unblocking from the result makes it a friend's again.
        type(blocked.name)
        rule.waitForText("Unblock")
        click("Unblock")
        rule.waitForText("Message")
    }

    @Test fun myFriendsFiltersAndSortsAndActiveTabPutsOnlineFirst() {
        val a = newUser("Ann"); val zed = newUser("Zed"); val amy = newUser("Amy"); val max = newUser("Max")
        // Added in this order, a second apart: Recently added lists Max, Amy, Zed.
        befriendThroughApp(zed, a); Thread.sleep(1_100)
        befriendThroughApp(amy, a); Thread.sleep(1_100)
        befriendThroughApp(max, a)
        setPresence(zed, "online")
        // Zed is online, Max was last seen two minutes ago, and Amy has no presence, so Recently
        // active gives Zed, Max, Amy.
        setPresence(max, "offline", System.currentTimeMillis() - 2 * 60_000)
        switchTo(a)
        openMyFriends(via = "Profile")
        rule.waitForText("Friends (3)")
        // Before any sort chip is chosen, the list is in name order.
        assertOrder(amy.name, max.name, zed.name)
        chip("Recently active")
        assertOrder(zed.name, max.name, amy.name)
        chip("Recently added")
        assertOrder(max.name, amy.name, zed.name)
        chip("Online")
        // The Online filter leaves Zed alone and updates the count.
        rule.waitForText("Friends (1)")
        assertTrue(rule.hasNoText(amy.name) && rule.hasNoText(max.name))
        rule.waitForText(zed.name)

        clickDesc("Back")
        click("Active")
        waitFor(row(zed.name, "Online"))
        // On the Active tab an online friend is listed first; when Zed goes offline and Amy comes
        // online, Amy moves to the top.
        assertEquals(zed.name, listOf(amy.name, max.name, zed.name).minBy(::top))
        setPresence(zed, "offline")
        setPresence(amy, "online")
        waitFor(row(amy.name, "Online"))
        assertEquals(amy.name, listOf(amy.name, max.name, zed.name).minBy(::top))
    }

    @Test fun presenceIsShownOnlyWhileNoBlockStandsEitherWay() {
        val a = newUser("Ann"); val b = newUser("Bob"); val c = newUser("Cid")
        befriendThroughApp(a, b)
        befriendThroughApp(a, c)
        setPresence(b, "online"); setPresence(c, "online")
        switchTo(a)
        click("Active")
        waitFor(row(b.name, "Online")); waitFor(row(c.name, "Online"))

        // Outside asUser this runs as the signed-in Ann: Ann blocks Bob.
        runBlocking { repo.setFriendBlocked(b.uid, true) } // A blocks B
        asUser(c) { repo.setFriendBlocked(a.uid, true) } // C blocks A
        // Either block hides presence: Ann's block of Bob, and Cid's block of Ann.
        waitFor(row(b.name, "Online"), present = false)
        waitFor(row(c.name, "Online"), present = false)

        runBlocking { repo.setFriendBlocked(b.uid, false) }
        waitFor(row(b.name, "Online"))
        // Unblocking Bob brings back his "Online", while Cid's block still stands, so Cid's
        // presence stays hidden.
        assertTrue(rule.onAllNodes(row(c.name, "Online")).fetchSemanticsNodes().isEmpty())
    }
}
