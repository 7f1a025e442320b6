/*
 * Test harness that launches MainActivity through a compose rule with a paused clock and provides
 * steps of the sign-in flow. The RuleChain puts TestBackend.freshStart outside the compose rule,
 * so its setup wraps the activity launch.
 */
package com.pelrofen.mars

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain

/**
 * The app started from MainActivity on a fresh install (guide already passed), with [prepare] run
 * before it starts.
 */
class AppUnderTest(prepare: () -> Unit = {}) {
    // A getter, so every access fetches the preferences from the current application context.
    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
    val rule = createAndroidComposeRule<MainActivity>().also { it.mainClock.autoAdvance = false }
    val rules: RuleChain = RuleChain.outerRule(TestBackend.freshStart {
        TestBackend.server
        prepare()
        // commit writes synchronously, so the flag is stored before the activity starts.
        prefs.edit().putBoolean("guide_passed", true).commit()
    }).around(rule)

    fun requestCode(phone: String) {
        rule.awaitTag("phone_input")
        rule.onNodeWithTag("phone_input").performTextInput(phone)
        rule.onNodeWithText("Получить код").performClick()
    }

    // Waits for the code screen, then types the code the test server last issued for this phone.
    // The !! fails the test if no code was issued.
    fun enterCode(phone: String) {
        rule.awaitText("Ожидайте звонок")
        rule.onNodeWithTag("code_input").performTextInput(TestBackend.server.lastCodeFor(phone)!!)
        rule.onNodeWithText("Подтвердить").performClick()
    }

    fun awaitChatList() = rule.awaitText("Чаты")
}
