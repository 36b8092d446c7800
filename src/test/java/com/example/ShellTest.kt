/*
 * Robolectric Compose tests of MainActivity's signed-in screen: each test makes fresh users
 * through the app's repository on the in-memory Firebase, signs one in and waits for the online
 * status line before acting. Auth and database are process-wide singletons, so the unique suffix
 * newUser adds to each name keeps text matches from catching another test's users.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextLayoutResult
import com.example.data.repository.UserRepository
import com.example.ui.theme.RonovaDarkBackground
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.database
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
class ShellTest {
    /**
     * Order 0 runs this rule outside the compose rule, so permissions, sign-out and an online
     * network are in place before MainActivity launches.
     */
    @get:Rule(order = 0) val granted = GrantedAndSignedOut()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun signInAndWait(user: TestUser) {
        signIn(user)
        // The status line shows the app has taken in the new session; asserting before it would
        // race the auth change.
        rule.waitForText("Online • Realtime active")
    }

    /** The bottom-bar item of [tab] is the selected one and the header shows its title. */
    private fun assertTab(tab: String) {
        // A tab's name shows both as the selectable bar item and as the unselectable header title;
        // waiting for exactly one selected match also rules out two selected items.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(tab) and isSelected()).fetchSemanticsNodes().size == 1 }
        assertTrue("header title $tab", rule.onAllNodes(hasText(tab) and !isSelectable()).fetchSemanticsNodes().isNotEmpty())
    }

    private fun tapTab(tab: String) = rule.onNode(hasText(tab) and isSelectable()).performClick()

    @Test fun signedInUserLandsInSessionWithHeaderAndAvatarMenu() {
        val me = newUser("Zed")
        signInAndWait(me)
        assertTab("Chats")
        rule.onNodeWithContentDescription("Search").assertExists()
        rule.onNodeWithText("Z").performClick()
        rule.waitForText("Profile")
        rule.onNodeWithText("Settings").assertExists()
    }

    @Test fun bottomBarAndSwipesMoveBetweenTheThreeTabsOnly() {
        signInAndWait(newUser("Zed"))
        tapTab("Friends")
        assertTab("Friends")
        tapTab("Active")
        assertTab("Active")
        // Order is Chats, Friends, Active, without wrap: a left swipe on Active stays there, two
        // right swipes reach Chats, and a third stays on Chats.
        rule.onRoot().performTouchInput { swipeLeft() }
        assertTab("Active")
        rule.onRoot().performTouchInput { swipeRight() }
        assertTab("Friends")
        rule.onRoot().performTouchInput { swipeRight() }
        assertTab("Chats")
        rule.onRoot().performTouchInput { swipeRight() }
        assertTab("Chats")
    }

    @Test fun headerSearchFiltersTheCurrentTabAndClosingClearsIt() {
        val me = newUser("Zed")
        val bob = newUser("Bob")
        val cleo = newUser("Cleo")
        // Set up before sign-in, each step as the user concerned; asUser signs out afterwards, so
        // the session under test starts clean.
        befriendThroughApp(me, bob)
        befriendThroughApp(me, cleo)
        signInAndWait(me)
        rule.waitForText(bob.name)
        rule.waitForText(cleo.name)

        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(bob.name)
        // Waiting for Cleo's tagged name to vanish, then for Bob's, shows the filter applied
        // rather than the list still loading.
        rule.waitUntil(5_000) { rule.hasNoText(cleo.name) }
        rule.waitForText(bob.name)

        // The query is shared: the Friends tab is filtered the same way.
        tapTab("Friends")
        assertTab("Friends")
        rule.waitForText(bob.name)
        assertTrue(rule.hasNoText(cleo.name))

        rule.onNodeWithContentDescription("Close Search").performClick()
        rule.waitForText(cleo.name)
        rule.onNodeWithContentDescription("Search").performClick()
        // Reopening shows the placeholder and Cleo again, so closing cleared the shared query
        // rather than only hiding the field.
        rule.waitForText("Search friends by ID or name...")
        rule.waitForText(cleo.name)
    }

    @Test fun signingOutFromSettingsReturnsToSignIn() {
        signInAndWait(newUser("Zed"))
        rule.onNodeWithText("Z").performClick()
        rule.waitForText("Settings").performClick()
        rule.waitForText("Sign out").performScrollTo().performClick()
        rule.waitForText("New here? Create an account")
        assertTrue(rule.hasNoText("Online • Realtime active"))
    }

    @Test fun profileThemeModeAndAccentColourAreApplied() {
        val me = newUser("Zed")
        // Saved as Zed before launch; asUser then signs out again, as nobody was signed in before
        // it.
        asUser(me) { UserRepository(app).run { updateThemeMode("dark"); updateAccentColor("#2196F3") } }
        signInAndWait(me)
        rule.waitForIdle()
        assertEquals(RonovaDarkBackground.toArgb(), rule.activity.window.statusBarColor)
        val layouts = mutableListOf<TextLayoutResult>()
        // Fills the list with the layout of the first unmerged Chats node; its colour must be the
        // accent, #2196F3 read as opaque ARGB 0xFF2196F3.
        rule.onAllNodesWithText("Chats", useUnmergedTree = true)[0].fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(Color(0xFF2196F3), layouts.single().layoutInput.style.color)
    }

    @Test fun presenceFollowsTheSessionAndTheProfilesOnlineStatusFlag() {
        val me = newUser("Zed")
        val states = mutableListOf<String?>()
        // Registered before sign-in; the database stub fires at once with no value, so states
        // starts with null and each later write appends.
        Firebase.database.getReference("presence/${me.uid}/state").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { states += snapshot.getValue(String::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        // The online write waits for a Task listener on the main looper.
        fun awaitState(expected: String) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); states.lastOrNull() == expected }
        signInAndWait(me)
        awaitState("online")
        Firebase.auth.signOut()
        awaitState("offline")
        signInAndWait(me)
        awaitState("online")
        // Turning off showOnlineStatus on the saved profile should switch presence to hidden while
        // still signed in.
        runBlocking { UserRepository(app).run { saveUserProfile(observeUserProfile(me.uid).first()!!.copy(showOnlineStatus = false)) } }
        awaitState("hidden")

        // Hidden stays hidden when the connection comes back and after signing out.
        states.clear()
        Firebase.database.getReference(".info/connected").run { setValue(false); setValue(true) }
        Firebase.auth.signOut()
        rule.waitForText("New here? Create an account")
        shadowOf(Looper.getMainLooper()).idle()
        // Anything but hidden since the clear, such as online after the reconnect or offline on
        // sign-out, fails here; a removal shows as null and fails too.
        assertEquals(emptyList<String?>(), states.filter { it != "hidden" })
    }
}
