package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val granted = GrantedAndSignedOut()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun newUserRegistersAndLandsInChats() {
        rule.onNodeWithText("New here? Create an account").performScrollTo().performClick()
        rule.onNodeWithTag("auth_first_name_input").performTextInput("Ada")
        rule.onNodeWithTag("auth_last_name_input").performTextInput("Lovelace")
        rule.onNodeWithTag("auth_email_input").performTextInput("ada.${System.nanoTime()}@example.com")
        rule.onNodeWithTag("auth_password_input").performTextInput("secret123")
        rule.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
        rule.waitForText("Online • Realtime active")
        rule.onAllNodesWithText("Chats")[0].assertExists()
    }
}
