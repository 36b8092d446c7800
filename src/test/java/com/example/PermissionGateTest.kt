/*
 * Starts MainActivity with no permissions granted, so the first screen is the permission gate, and
 * drives it through Robolectric shadows. Granting is done on the shadow application, and a card
 * click then makes the gate check again. A denial is simulated by answering the activity's last
 * recorded permission request directly. The sign-out rule wraps the activity rule, so Firebase
 * auth is signed out before MainActivity starts.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The permission gate, from MainActivity started with no permissions granted.
@RunWith(RobolectricTestRunner::class)
class PermissionGateTest {
    /**
     * A TestRule written as a lambda. Its Statement signs out through Firebase.auth, then runs the
     * wrapped statement; order 0 places it outside the activity rule.
     */
    @get:Rule(order = 0) val signedOut = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() { Firebase.auth.signOut(); base.evaluate() }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun gateShowsThreeCardsAndMovesOnOnceAllAreGranted() {
        rule.waitForText("Allow permissions to continue")
        // Each of the three card titles must be present on the gate.
        listOf("Notifications", "Camera", "Photos and storage").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Continue").assertIsNotEnabled()

        // One grant marks its card and keeps the gate.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The click makes the gate check again and find camera granted, while Continue stays
        // disabled with two permissions still missing.
        rule.onNodeWithText("Allow camera access").performScrollTo().performClick()
        rule.waitForText("Allowed")
        rule.onNodeWithText("Continue").assertIsNotEnabled()

        // Both remaining permissions are granted at once, so a single card click finds all three
        // granted and the gate gives way to the account screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES)
        rule.onNodeWithText("Allow notifications").performScrollTo().performClick()
        rule.waitForText("New here? Create an account")
        assertTrue(rule.hasNoText("Allow permissions to continue"))
    }

    @Test fun deniedCardSendsToAppSettingsAndReturnRechecks() {
        rule.onNodeWithText("Allow camera access").performScrollTo().performClick()
        rule.runOnIdle {
            // lastRequestedPermission records the activity's last permission request. Only camera
            // must be asked for, and the denial is then fed straight into
            // onRequestPermissionsResult with the same request code.
            val request = shadowOf(rule.activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // No rationale left to show: the denial counts as permanent and the card goes to Settings.
        rule.onNodeWithText("Open Settings").performScrollTo().performClick()
        // nextStartedActivity takes the intent that the Settings click started.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The data is a package URI built from this app's package name.
        assertEquals("package:" + app.packageName, started.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        // Moving to STARTED and back to RESUMED replays a return from Settings; the gate checks
        // again on resume and moves on, now that all three permissions are granted.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("New here? Create an account")
    }
}
