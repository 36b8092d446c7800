package com.example

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID

// Test support: the app's permissions granted and nobody signed in before MainActivity starts, and
// users made through the app's own repository on the in-memory Firebase in stubs/.

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Put before the compose rule (order = 0) so MainActivity starts past the permission gate. */
class GrantedAndSignedOut : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            shadowOf(app).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE,
            )
            Firebase.auth.signOut()
            setNetwork(online = true)
            base.evaluate()
        }
    }
}

/** The device's default network: validated internet, or none; registered callbacks hear of it. */
fun setNetwork(online: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}

class TestUser(val uid: String, val email: String, val password: String, val name: String) {
    val friendCode get() = "RNV-" + uid.takeLast(4).uppercase()
}

/** A registered account with a saved profile; a unique suffix keeps runs apart in the shared store. */
fun newUser(first: String, password: String = "secret123"): TestUser = runBlocking {
    val tag = UUID.randomUUID().toString().take(6)
    val email = "${first.lowercase()}.$tag@example.com"
    val user = Firebase.auth.createUserWithEmailAndPassword(email, password).await().user!!
    UserRepository(app).saveUserProfile(
        UserProfile(uid = user.uid, displayName = "$first $tag", username = "${first.lowercase()}_$tag", email = email, friendCode = "RNV-" + user.uid.takeLast(4).uppercase())
    )
    Firebase.auth.signOut()
    TestUser(user.uid, email, password, "$first $tag").also { registered[it.uid] = it }
}

private val registered = mutableMapOf<String, TestUser>()

fun signIn(user: TestUser) = runBlocking { Firebase.auth.signInWithEmailAndPassword(user.email, user.password).await(); Unit }

/** Runs [block] as [user] (another device, in effect), then signs the previous user back in. */
fun <T> asUser(user: TestUser, block: suspend () -> T): T {
    val previous = Firebase.auth.currentUser
    signIn(user)
    try {
        return runBlocking { block() }
    } finally {
        Firebase.auth.signOut()
        previous?.let { signIn(registered.getValue(it.uid)) }
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 5_000): SemanticsNodeInteraction {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("No \"$text\" on screen:\n" + onRoot().printToString(), e)
    }
    return onAllNodesWithText(text, substring = true)[0]
}

fun ComposeTestRule.hasNoText(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

/** [a] sends [b] a friend request and [b] accepts it, each through the app's UserRepository. */
fun befriendThroughApp(a: TestUser, b: TestUser) {
    val aProfile = asUser(a) { UserRepository(app).observeUserProfile(a.uid).first()!! }
    val bProfile = asUser(b) { UserRepository(app).observeUserProfile(b.uid).first()!! }
    asUser(a) { UserRepository(app).sendFriendRequest(bProfile, aProfile) }
    asUser(b) { UserRepository(app).run { acceptFriendRequest(observeIncomingRequests(b.uid).first().single { it.senderId == a.uid }, bProfile) } }
}
