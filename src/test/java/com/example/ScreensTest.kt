/*
 * Drives the notification centre, settings, profile edit, block list, report list and account
 * deletion from MainActivity, with test users made and signed in by shared helpers. The helpers
 * fall into three groups. Repository readers block on the first value of an observe flow.
 * Navigation steps go through the avatar menu and setting rows. Visual checks either draw the
 * content view into a bitmap and sample its pixels, or read a title's text layout to get its font
 * weight. Each test sets data through the repository, acts on the UI, then polls with until for
 * both screen state and stored data.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.settings.applySoundSelection
import com.example.ui.theme.RonovaDarkBackground
import com.example.ui.util.ImageUtils
import com.example.ui.util.NotificationSoundManager
import com.example.ui.util.SoundPreviewPlayer
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

// The notification centre, settings, profile edit, block and report lists and account deletion,
// driven from MainActivity on the in-memory Firebase.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * Order 0 wraps the activity rule, so GrantedAndSignedOut applies before MainActivity starts.
     */
    @get:Rule(order = 0) val granted = GrantedAndSignedOut()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A new UserRepository for app is built on every access instead of being kept in a field.
     */
    private val repo get() = UserRepository(app)
    /**
     * Returns null for a missing profile instead of failing, so the account-deletion test can
     * check that the profile is gone.
     */
    private fun profile(u: TestUser): UserProfile? = runBlocking { repo.observeUserProfile(u.uid).first() }
    private fun friendIds(u: TestUser) = runBlocking { repo.observeFriends(u.uid).first().map { it.friendId } }
    private fun notifications(u: TestUser) = runBlocking { repo.observeNotifications(u.uid).first() }
    /**
     * The same text serves both as the expected message and as the substring that finds a
     * request's card.
     */
    private fun requestMessage(u: TestUser) = "${u.name} sent you a friend request"

    /** [from] sends [to] a friend request through the app's repository, as [from]'s device would. */
    private fun request(from: TestUser, to: TestUser) = asUser(from) { repo.sendFriendRequest(profile(to)!!, profile(from)!!) }

    /**
     * Polls the condition for up to 5 seconds through the compose rule.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(5_000) { what() }

    private fun start(u: TestUser) {
        signIn(u)
        // The status text is taken to mean that sign-in has finished and the main screen is live.
        rule.waitForText("Online • Realtime active")
    }

    /** Opens the avatar menu (its initial follows the username) at [item]. */
    private fun openFromAvatar(u: TestUser, item: String) {
        // Matches the uppercase first letter of the username on a clickable node; for example,
        // after the username is changed to "@zed_…", the clickable avatar shows "Z".
        rule.onNode(hasText(profile(u)!!.username.take(1).uppercase()) and hasClickAction()).performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Rows further down must be scrolled into view before the click reaches them.
     */
    private fun openSetting(title: String) = rule.onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()

    private fun logInOnScreen(u: TestUser) {
        rule.waitForText("Forgot password?")
        // The sign-in fields and the button are found by their test tags, not by their labels.
        rule.onNodeWithTag("auth_email_input").performTextInput(u.email)
        rule.onNodeWithTag("auth_password_input").performTextInput(u.password)
        rule.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
    }

    /** The app's content drawn into a bitmap (as LaunchApp does); node bounds index it directly. */
    private fun screen(): Bitmap {
        // Draws the content view's direct child, so bitmap pixel (0, 0) sits at the root's
        // top-left corner.
        val view = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun pixel(node: SemanticsNodeInteraction, fx: Float, fy: Float): Int {
        val b = node.fetchSemanticsNode().boundsInRoot
        // Samples at fractions of the node's bounds; for example, fx 0.1 and fy 0.5 land near the
        // left edge at mid-height.
        return screen().getPixel((b.left + b.width * fx).toInt(), (b.top + b.height * fy).toInt())
    }

    /** Most samples down the screen's right edge (where no row draws) show [color]. */
    private fun backgroundIs(color: Color): Boolean {
        val bitmap = screen()
        // Takes 13 samples, at 6/20 through 18/20 of the height and 4 px in from the right edge.
        // More than 13 / 2 = 6 of them, so at least 7, must match.
        val samples = (6..18).map { bitmap.getPixel(bitmap.width - 4, bitmap.height * it / 20) }
        return samples.count { it == color.toArgb() } > samples.size / 2
    }

    /** How many notification titles are drawn bold, i.e. unread. */
    private fun unreadTitles() = rule.onAllNodesWithText("Friend Request Received", useUnmergedTree = true)
        .fetchSemanticsNodes().count { node ->
            val layout = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the title's layout; the weight of its first
            // entry tells bold from normal, and first() fails if nothing was added.
            node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layout)
            layout.first().layoutInput.style.fontWeight == FontWeight.Bold
        }

    /**
     * The clickable card whose text contains the sender's request message.
     */
    private fun card(u: TestUser) = rule.onNode(hasText(requestMessage(u), substring = true) and hasClickAction())
    private fun inCard(u: TestUser, action: String) =
        rule.onNode(hasContentDescription(action) and hasAnyAncestor(hasText(requestMessage(u), substring = true)))
    /**
     * Like inCard, but returns whether such a button exists instead of failing when it is absent.
     */
    private fun hasAction(u: TestUser, action: String) = rule.onAllNodes(
        hasContentDescription(action) and hasAnyAncestor(hasText(requestMessage(u), substring = true))
    ).fetchSemanticsNodes().isNotEmpty()

    /** The Delete button sits beside the card, in the same row. */
    private fun deleteBeside(u: TestUser) {
        val bounds = card(u).fetchSemanticsNode().boundsInRoot
        val deletes = rule.onAllNodesWithContentDescription("Delete")
        // Picks the Delete button whose centre y falls within the card's vertical range, so it
        // belongs to the same row.
        val index = deletes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in bounds.top..bounds.bottom }
        deletes[index].performClick()
    }

    private fun openNotificationCenter(u: TestUser) {
        // Signs in, then goes from the avatar menu to Settings, then to Notifications, and waits
        // for the centre's title.
        start(u)
        openFromAvatar(u, "Settings")
        openSetting("Notifications")
        rule.waitForText("Notification Center")
    }

    @Test fun notificationCenterAcceptsReadsDeletesAndSearches() {
        val a = newUser("Amy"); val ben = newUser("Ben"); val cal = newUser("Cal"); val dan = newUser("Dan"); val eve = newUser("Eve")
        // All four requests are sent before sign-in, so all four are stored when the centre opens.
        listOf(ben, cal, dan, eve).forEach { request(it, a) }
        openNotificationCenter(a)
        listOf(ben, cal, dan, eve).forEach { rule.waitForText(requestMessage(it)) }
        // All four titles start out bold, that is, unread.
        assertEquals(4, unreadTitles())

        inCard(ben, "Confirm").performClick()
        // Confirming removes the buttons from Ben's card and marks it read, which leaves 3 unread.
        until { !hasAction(ben, "Confirm") && unreadTitles() == 3 }
        until { ben.uid in friendIds(a) && a.uid in friendIds(ben) } // both sides hold the friendship

        // Tapping Cal's card marks it read, both on screen and in the stored notification.
        card(cal).performClick()
        until { unreadTitles() == 2 }
        assertTrue(notifications(a).single { it.senderId == cal.uid }.isRead)

        // Deleting Dan's unread card leaves only Eve's unread, and 3 stored notifications remain.
        deleteBeside(dan)
        until { rule.hasNoText(requestMessage(dan)) }
        assertEquals(1, unreadTitles())

        // The single button marks every remaining notification read, both on screen and in
        // storage.
        rule.onNodeWithText("Mark all as read").performClick()
        until { unreadTitles() == 0 }
        assertTrue(notifications(a).all { it.isRead })
        assertEquals(3, notifications(a).size)

        // Searching Eve's name hides the other cards and keeps hers.
        rule.onNodeWithText("Search notifications...").performTextInput(eve.name)
        until { rule.hasNoText(requestMessage(ben)) }
        assertTrue(rule.hasNoText(requestMessage(cal)))
        rule.waitForText(requestMessage(eve))
    }

    @Test fun requestButtonsShowOnlyWhileTheRequestStands() {
        val a = newUser("Amy"); val gone = newUser("Gus"); val live = newUser("Liv"); val max = newUser("Max")
        request(gone, a); request(live, a); request(max, a)
        // Declined elsewhere (the Friends tab, another device): the notification stays, the request is gone.
        asUser(a) { repo.rejectFriendRequest(repo.observeIncomingRequests(a.uid).first().single { it.senderId == gone.uid }) }
        // The centre opens only after Gus's request has been rejected, so his card appears with a
        // request that no longer stands.
        openNotificationCenter(a)
        rule.waitForText(requestMessage(gone)); rule.waitForText(requestMessage(live))
        // A request that no longer stands shows neither button; a standing one shows both.
        assertFalse(hasAction(gone, "Confirm") || hasAction(gone, "Decline"))
        assertTrue(hasAction(live, "Confirm") && hasAction(live, "Decline"))

        // Declining removes both buttons, marks the notification read, makes no friendship and
        // leaves only Max's request stored.
        inCard(live, "Decline").performClick()
        until { !hasAction(live, "Decline") && !hasAction(live, "Confirm") }
        until { notifications(a).single { it.senderId == live.uid }.isRead }
        assertTrue(friendIds(a).isEmpty())
        assertEquals(listOf(max.uid), runBlocking { repo.observeIncomingRequests(a.uid).first() }.map { it.senderId })

        // Confirm tapped as the notification is being deleted: the failure is shown.
        val confirm = inCard(max, "Confirm").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        deleteBeside(max)
        until { notifications(a).none { it.senderId == max.uid } }
        confirm()
        rule.waitForText("Something went wrong. Please try again.")
    }

    @Test fun notificationSearchMatchesTitleAndNamesIgnoringCaseAndSpaces() {
        val a = newUser("Amy"); val kim = newUser("Kim"); val lou = newUser("Lou")
        request(kim, a); request(lou, a)
        openNotificationCenter(a)
        rule.waitForText(requestMessage(kim)); rule.waitForText(requestMessage(lou))
        val search = rule.onNode(hasSetTextAction())

        // "request RECEIVED" matches the title "Friend Request Received" regardless of case, so
        // both cards stay.
        search.performTextReplacement("request RECEIVED")
        rule.waitForText(requestMessage(kim)); rule.waitForText(requestMessage(lou))

        // Spaces around an uppercased name are ignored, so only Lou's card matches.
        search.performTextReplacement("  ${lou.name.uppercase()}  ")
        until { rule.hasNoText(requestMessage(kim)) }
        rule.waitForText(requestMessage(lou))

        // With no match, the empty-state text is shown.
        search.performTextReplacement("nobody by this name")
        rule.waitForText("No notifications")

        // An empty query shows every card again.
        search.performTextReplacement("")
        rule.waitForText(requestMessage(kim)); rule.waitForText(requestMessage(lou))

        // Opened from Settings, the Friends button shows the Friends tab itself.
        rule.onNodeWithContentDescription("Friends").performClick()
        // Exactly one selected node labelled Friends must exist once the Friends tab shows.
        until { rule.onAllNodes(hasText("Friends") and isSelected()).fetchSemanticsNodes().size == 1 }
    }

    @Test fun themeModeAndAccentRedrawTheAppAndOutlastSignOut() {
        val a = newUser("Amy")
        start(a)
        openFromAvatar(a, "Settings")
        rule.waitForText("Theme mode")
        // Before any choice, the background is not the dark theme's colour.
        assertFalse(backgroundIs(RonovaDarkBackground))

        openSetting("Theme mode")
        rule.waitForText("Choose theme mode")
        rule.onNode(hasText("Dark") and hasClickAction()).performClick()
        // The sheet closes and the profile stores themeMode "dark".
        until { rule.hasNoText("Choose theme mode") && profile(a)?.themeMode == "dark" }
        until { backgroundIs(RonovaDarkBackground) }

        openSetting("Accent color")
        rule.waitForText("Choose accent color")
        rule.onNode(hasText("Teal") and hasClickAction()).performClick()
        // The accent is stored in the profile as a hex colour string.
        until { rule.hasNoText("Choose accent color") && profile(a)?.accentColor == "#00796B" }
        rule.waitForText("Teal")

        // The "Teal accent applied" snackbar covers the bottom rows until it times out.
        rule.waitUntil(10_000) { rule.hasNoText("accent applied") }
        // Sign out and sign back in: the dark background must return and the Edit profile button
        // must draw the chosen accent, so both settings come back from the profile.
        openSetting("Sign out")
        logInOnScreen(a)
        rule.waitForText("Online • Realtime active")
        until { backgroundIs(RonovaDarkBackground) }
        openFromAvatar(a, "Profile")
        val editButton = rule.waitForText("Edit profile")
        // Samples the button at 10% of its width and half its height, where its fill is drawn.
        until { pixel(editButton, 0.1f, 0.5f) == Color(0xFF00796B).toArgb() }
    }

    @Test fun messageSoundAndConnectionAlertsAreSaved() {
        val a = newUser("Amy")
        start(a)
        openFromAvatar(a, "Settings")
        openSetting("Message sound")
        rule.waitForText("Choose message sound")
        // A preview that plays to its end shows as stopped again.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // The third play button, index 2, belongs to the sound chosen next, "Notification sound
        // 3".
        rule.onAllNodesWithContentDescription("Play preview")[2].performClick()
        rule.onNodeWithContentDescription("Stop preview").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        until { rule.onAllNodesWithContentDescription("Stop preview").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("Notification sound 3") and hasClickAction()).performClick()
        rule.onNodeWithText("Apply").performClick()
        until { rule.hasNoText("Choose message sound") && profile(a)?.messageSound == "sound_3" }
        // The choice is also saved locally, where NotificationSoundManager reads it.
        assertEquals("sound_3", NotificationSoundManager.getMessageSound(app))
        rule.waitForText("Notification sound 3")

        val alerts = rule.onNode(hasText("Connection alerts") and isToggleable())
        // Connection alerts start on; one click turns the switch off, and the change must reach
        // the profile.
        alerts.performScrollTo().assertIsOn().performClick()
        alerts.assertIsOff()
        until { profile(a)?.connectionAlerts == false }
    }

    @Test fun applySoundSelectionSavesLocallyThenToTheProfile() {
        val a = newUser("Amy")
        signIn(a)
        val selected = mutableStateOf("sound_5"); val msg = mutableStateOf("sound_1"); val req = mutableStateOf("sound_2")
        val sheet = mutableStateOf<String?>("friend_request")
        // With false as the first argument, the friend request sound gets the selection: it is
        // saved locally and in the profile, req takes it, msg is unchanged and the sheet closes.
        runBlocking { applySoundSelection(false, app, repo, SoundPreviewPlayer(app), selected, msg, req, sheet) }
        assertEquals("sound_5", NotificationSoundManager.getFriendRequestSound(app))
        assertEquals("sound_5", profile(a)!!.friendRequestSound)
        assertEquals("sound_1", profile(a)!!.messageSound)
        assertEquals("sound_5", req.value); assertEquals("sound_1", msg.value)
        assertNull(sheet.value)

        // A failed profile write (nobody signed in) keeps the local choice and leaves the sheet open.
        Firebase.auth.signOut()
        // The second call passes true, so this time the selection goes to the message sound.
        selected.value = "sound_4"; sheet.value = "message"
        runBlocking { applySoundSelection(true, app, repo, SoundPreviewPlayer(app), selected, msg, req, sheet) }
        assertEquals("sound_4", NotificationSoundManager.getMessageSound(app))
        assertEquals("sound_4", msg.value)
        assertEquals("message", sheet.value)
        assertEquals("sound_1", profile(a)!!.messageSound)
    }

    @Test fun profileEditShowsInHeaderAndProfile() {
        val a = newUser("Amy")
        // The tag comes from the last 4 characters of the uid, lowercased, so the username is
        // built from this user's id.
        val tag = a.uid.takeLast(4).lowercase()
        start(a)
        openFromAvatar(a, "Profile")
        rule.waitForText("Edit profile").performClick()
        rule.waitForText("Edit your profile")
        rule.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement("Zara Quinn")
        // The username is entered with spaces, an @ and capitals; it shows as "@zed_" plus the
        // tag, so it is trimmed and lowercased.
        rule.onNode(hasText("Username") and hasSetTextAction()).performTextReplacement(" @Zed_$tag ")
        rule.onNode(hasText("Bio") and hasSetTextAction()).performTextReplacement("Tea and maps")
        rule.onNodeWithText("Save").performClick()
        until { rule.hasNoText("Edit your profile") }
        rule.waitForText("Zara Quinn"); rule.waitForText("@zed_$tag"); rule.waitForText("Tea and maps")

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Online • Realtime active")
        // After the edit, the avatar initial changes from A to Z.
        rule.onNode(hasText("Z") and hasClickAction()).assertExists()
        assertTrue(rule.onAllNodes(hasText("A") and hasClickAction()).fetchSemanticsNodes().isEmpty())
    }

    @Test fun profilePhotoFromCameraOrGalleryIsSavedAndShown() {
        val a = newUser("Amy")
        start(a)
        openFromAvatar(a, "Profile")
        val activity = shadowOf(rule.activity)
        // Opens the edit screen, taps a photo source, answers the recorded startActivityForResult
        // call with RESULT_OK and the given result, then saves.
        fun pick(button: String, result: Intent) {
            rule.waitForText("Edit profile").performClick()
            rule.waitForText(button).performClick()
            rule.waitForIdle()
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
            rule.waitForText("Photo ready. Tap Save to apply.")
            rule.onNodeWithText("Save").performClick()
            until { rule.hasNoText("Edit your profile") }
        }
        // An 8×8 solid red bitmap; its centre pixel (4, 4) is checked after storage.
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        // A camera result carries the bitmap in the "data" extra.
        pick("Camera", Intent().putExtra("data", photo))
        // Stored as a JPEG in Base64: red within compression loss.
        until { ImageUtils.decodeBitmap(profile(a)!!.avatarUrl)?.getPixel(4, 4)?.let { android.graphics.Color.red(it) > 200 && android.graphics.Color.green(it) < 60 } == true }

        // A gallery result points to a PNG file written from the same bitmap, passed as the
        // intent's data URI.
        val file = File.createTempFile("pick", ".png").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        pick("Gallery", Intent().setData(Uri.fromFile(file)))
        until { profile(a)!!.avatarUrl.startsWith("file://") }
        assertTrue(File(Uri.parse(profile(a)!!.avatarUrl).path!!).readBytes().contentEquals(file.readBytes()))

        // The header draws the photo (described by the username) instead of the initial.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Online • Realtime active")
        // The avatar's content description contains the first word of the name, lowercased.
        rule.onNode(hasContentDescription(a.name.substringBefore(" ").lowercase(), substring = true) and hasClickAction()).assertExists()
        assertTrue(rule.onAllNodes(hasText("A") and hasClickAction()).fetchSemanticsNodes().isEmpty())
    }

    @Test fun blockListShowsABlockedUserAndUnblocks() {
        val a = newUser("Amy"); val ben = newUser("Ben")
        start(a)
        // The block is set by the signed-in user directly through the repository, before the list
        // is opened.
        runBlocking { repo.setFriendBlocked(ben.uid, true) }
        openFromAvatar(a, "Settings")
        openSetting("Block list")
        rule.waitForText(ben.name)
        rule.onNodeWithText("Unblock").performClick()
        rule.waitForText("No blocked users")
        // After Unblock, neither direction is blocked.
        assertFalse(runBlocking { repo.isBlockedBidirectional(a.uid, ben.uid) })
    }

    @Test fun reportFiledFromAChatShowsInTheReportList() {
        val a = newUser("Amy"); val ben = newUser("Ben")
        request(ben, a)
        // Amy accepts Ben's request through the repository, so they are friends before the UI
        // starts.
        asUser(a) { repo.acceptFriendRequest(repo.observeIncomingRequests(a.uid).first().single(), profile(a)!!) }
        start(a)
        // Tapping Ben's name in the list opens the chat with him.
        rule.waitForText(ben.name).performClick()
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Report user").performClick()
        rule.onNode(hasText("Spam") and hasClickAction()).performClick()
        rule.onNodeWithText("Submit").performClick()
        // The Submit dialog closing shows that the report was filed.
        until { rule.hasNoText("Submit") }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Online • Realtime active")
        openFromAvatar(a, "Settings")
        openSetting("Report list")
        rule.waitForText("Spam")
        // The report list line joins the name and the friend code with " · ".
        rule.waitForText("${ben.name} · ${ben.friendCode}")
    }

    @Test fun deletedAccountIsSignedOutAndCannotSignIn() {
        val a = newUser("Amy"); val ben = newUser("Ben")
        befriendThroughApp(a, ben)
        start(a)
        openFromAvatar(a, "Settings")
        openSetting("Delete account")
        rule.waitForText("Delete account?")
        // Confirming Delete returns the app to the sign-in screen, where logInOnScreen waits for
        // "Forgot password?".
        rule.onNodeWithText("Delete").performClick()
        logInOnScreen(a)
        rule.waitForText("Email or password is incorrect.")
        assertNull(Firebase.auth.currentUser)
        // Both the profile and the friendship on Ben's side are removed.
        assertNull(profile(a))
        assertTrue(friendIds(ben).isEmpty())
    }
}
