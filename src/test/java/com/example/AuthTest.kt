/*
 * Drives MainActivity under Robolectric through registration, sign-in and sign-out, password
 * reset, Google sign-in and first profile setup. It checks both the messages shown on screen and
 * the profile stored through UserRepository. Emails carry System.nanoTime, so no test reuses an
 * account made by another. The helpers clear and type into tagged fields, submit the form and, for
 * the reset dialog, read its semantics tree by hand.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// The sign-in screen and the first profile setup, from MainActivity past the permission gate.
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs before MainActivity
     * launches.
     */
    @get:Rule(order = 0) val granted = GrantedAndSignedOut()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Blocks for the first value the profile flow emits; the !! fails the test when no profile
     * exists for uid.
     */
    private fun savedProfile(uid: String): UserProfile = runBlocking { UserRepository(app).observeUserProfile(uid).first()!! }

    private fun type(tag: String, text: String) {
        // Clearing first means a retyped field holds only the new text, e.g. the second submit
        // replaces the wrong password rather than appending to it.
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    private fun submit(email: String, password: String) {
        type("auth_email_input", email)
        type("auth_password_input", password)
        // Scrolls the button into view before clicking, so the click lands even when the form
        // reaches past the visible area.
        rule.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
    }

    /**
     * Switches the screen to registration and fills the names; the caller still has to submit.
     */
    private fun toRegister(first: String, last: String) {
        rule.onNodeWithText("New here? Create an account").performScrollTo().performClick()
        type("auth_first_name_input", first)
        type("auth_last_name_input", last)
    }

    @Test fun registerSignOutThenLogInKeepsProfile() {
        val email = "grace.${System.nanoTime()}@example.com"
        toRegister("Grace", "Hopper")
        submit(email, "secret123")
        rule.waitForText("Online • Realtime active")
        val uid = Firebase.auth.currentUser!!.uid
        // Header avatar shows the username's initial; its menu opens the saved profile.
        rule.onNodeWithText("G").performClick()
        rule.onNodeWithText("Profile").performClick()
        rule.waitForText("Grace Hopper")
        rule.waitForText("@grace_hopper")
        // The friend code is RNV- plus the last four uid characters in upper case, e.g. a uid
        // ending ab12 shows RNV-AB12.
        rule.waitForText("RNV-" + uid.takeLast(4).uppercase())
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.onNodeWithText("Sign out").performScrollTo().performClick()

        rule.waitForText("Forgot password?")
        submit(email, "wrong-password")
        rule.waitForText("Email or password is incorrect.")
        // A refused login must leave no user signed in.
        assertNull(Firebase.auth.currentUser)
        submit(email, "secret123")
        rule.waitForText("Online • Realtime active")
        rule.onNodeWithText("G").assertExists()
        // Reads the stored profile after signing in again, proving the names survived sign-out and
        // not only that the screen shows them.
        val profile = savedProfile(uid)
        assertEquals("Grace Hopper", profile.displayName)
        assertEquals("grace_hopper", profile.username)
    }

    @Test fun registerWithoutNamesGetsAGeneratedUsername() {
        rule.onNodeWithText("New here? Create an account").performScrollTo().performClick()
        submit("nameless.${System.nanoTime()}@example.com", "secret123")
        rule.waitForText("Online • Realtime active")
        // The username is user_ followed by five lowercase letters or digits.
        assertTrue(savedProfile(Firebase.auth.currentUser!!.uid).username.matches(Regex("user_[a-z0-9]{5}")))
    }

    @Test fun refusalsNameTheirCause() {
        val known = newUser("Known")
        rule.waitForText("Forgot password?")
        submit("nobody.${System.nanoTime()}@example.com", "secret123")
        rule.waitForText("Email or password is incorrect.")
        submit("not-an-email", "secret123")
        rule.waitForText("Enter a valid email address.")

        toRegister("Short", "Pass")
        // Five characters, one short of the six the message names.
        submit("short.${System.nanoTime()}@example.com", "12345")
        rule.waitForText("Password must be at least 6 characters.")
        // Registering an email that newUser already used must be refused.
        submit(known.email, "secret123")
        rule.waitForText("This email is already registered. Try logging in.")
        assertNull(Firebase.auth.currentUser)
    }

    // Robolectric never lets a dialog window holding a text field settle (its height keeps
    // changing by a pixel), so Compose never idles while the reset dialog shows: the dialog is
    // driven through its own semantics tree while frames and the main looper are advanced by hand.
    private fun dialogNodes(): List<SemanticsNode> {
        // Twenty frames of 16 ms each, with the looper idled alongside, let the dialog compose and
        // update before its nodes are read; each call advances again, so it returns the latest
        // state.
        repeat(20) { rule.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        // Searches the view tree depth-first for the first view that implements ViewRootForTest,
        // the Compose host inside the dialog window.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // The unmerged tree keeps each text and action on its own node rather than merged into
        // parents.
        return all(root(ShadowDialog.getLatestDialog().window!!.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * Collects a node's own text plus that of every descendant, so a button whose label sits in a
     * child still matches.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    private fun sendReset(email: String) {
        // The first node that accepts SetText is taken as the email field, and its action is
        // invoked directly.
        dialogNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(email))
        // Because texts() includes descendants, an ancestor can also match "Send"; last takes the
        // node listed latest in depth-first order.
        dialogNodes().last { SemanticsActions.OnClick in it.config && "Send" in it.texts() }.config[SemanticsActions.OnClick].action!!()
    }

    @Test fun resetDialogAnswersKnownAndUnknownEmails() {
        val known = newUser("Reset")
        rule.onNodeWithText("Forgot password?").performScrollTo().performClick()
        sendReset("nobody.${System.nanoTime()}@example.com")
        // Node 0 is the root, whose texts cover the whole dialog, so the error is found wherever
        // it is shown.
        assertTrue("Could not send reset link. Please verify your email." in dialogNodes()[0].texts())

        sendReset(known.email)
        rule.waitForText("Reset link sent. Check your email.")
        // After a successful send the dialog title must be gone.
        assertTrue(rule.hasNoText("Reset password"))
    }

    @Test fun googleSignInIsRefused() {
        rule.onNodeWithText("Sign in with Google").performScrollTo().performClick()
        rule.waitForText("Google sign-in is not available on this device.")
        assertNull(Firebase.auth.currentUser)
    }

    @Test fun accountWithoutProfileSetsOneUp() {
        val taken = newUser("Taken")
        // The account is created straight through Firebase, skipping the registration form, so no
        // profile exists and the setup screen appears.
        val uid = runBlocking { Firebase.auth.createUserWithEmailAndPassword("hedy.${System.nanoTime()}@example.com", "secret123").await().user!!.uid }
        rule.waitForText("Welcome to Ronova")
        type("setup_name_input", "Hedy Lamarr")
        // Typing another user's stored username must be reported as taken.
        type("setup_username_input", savedProfile(taken.uid).username)
        rule.waitForText("Already taken")
        rule.onNodeWithTag("save_profile_button").assertIsNotEnabled()

        // A username derived from this uid avoids a clash with any other test's user.
        val free = "hedy_" + uid.take(6)
        type("setup_username_input", free)
        rule.waitForText("Available")
        // A picked photo that can't be read: the save goes on without it.
        rule.onNodeWithText("H").performClick()
        val activity = shadowOf(rule.activity)
        // Answers the image picker's pending request with a Uri to a file that does not exist.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///missing.jpg")))
        rule.onNodeWithTag("save_profile_button").performScrollTo().performClick()
        rule.waitForText("Online • Realtime active")
        rule.onAllNodesWithText("Chats")[0].assertExists()
        rule.onNodeWithText("H").assertExists()
        val profile = savedProfile(uid)
        assertEquals("Hedy Lamarr", profile.displayName)
        assertEquals(free, profile.username)
        assertEquals("RNV-" + uid.takeLast(4).uppercase(), profile.friendCode)
        // An empty photo URL shows the unreadable picture was left out of the saved profile.
        assertEquals("", profile.effectivePhotoUrl)
    }
}
