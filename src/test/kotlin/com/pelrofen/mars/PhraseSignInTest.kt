/*
 * Requests a code for a user registered with a phrase, which leads to the phrase screen instead of
 * a code. A wrong phrase must show the server's error, and the corrected one must reach the chat
 * list.
 */
package com.pelrofen.mars

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhraseSignInTest {
    /**
     * Declared before app, and initializers run in declaration order, so the user exists on the
     * server before the app under test is set up.
     */
    private val user = TestBackend.signUp("Вера", phrase = "ключ от марса")
    private val app = AppUnderTest()
    @get:Rule val rules = app.rules

    @Test
    fun userWithPhraseSignsInByPhraseAndWrongPhraseShowsServerError() {
        app.requestCode(user.phone)
        app.rule.awaitTag("phrase_input")
        app.rule.onNodeWithTag("phrase_input").performTextInput("не тот ключ")
        app.rule.onNodeWithText("Войти").performClick()
        app.rule.awaitText("Неверная фраза")
        // Replacement rather than input, since input would append to the wrong phrase still in the
        // field.
        app.rule.onNodeWithTag("phrase_input").performTextReplacement("ключ от марса")
        app.rule.onNodeWithText("Войти").performClick()
        app.awaitChatList()
    }
}
