/*
 * Checks that MainActivity, launched while the test backend runs, opens on the phone entry screen
 * with its request button.
 */
package com.pelrofen.mars

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Touching TestBackend.server creates it before the rule launches the activity.
     */
    init { TestBackend.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { it.mainClock.autoAdvance = false }

    @Test
    fun startsOnPhoneEntry() {
        rule.awaitTag("phone_input")
        rule.onNodeWithTag("phone_input").assertExists()
        rule.onNodeWithText("Получить код").assertExists()
    }
}
