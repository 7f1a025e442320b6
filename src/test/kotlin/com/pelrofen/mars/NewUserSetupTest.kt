/*
 * Takes a brand-new phone number through code sign-in to the profile setup screen, fills in a name
 * and a phrase, and saves. It then waits both for the chat list and for the stored user id and
 * name.
 */
package com.pelrofen.mars

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewUserSetupTest {
    private val app = AppUnderTest()
    @get:Rule val rules = app.rules

    @Test
    fun newUserSetsUpProfileThenReachesChatList() {
        val phone = TestBackend.newPhone()
        app.requestCode(phone)
        app.enterCode(phone)
        app.rule.awaitTag("setup_name_input")
        app.rule.onNodeWithTag("setup_name_input").performTextInput("Борис")
        app.rule.onNodeWithTag("setup_phrase_input").performTextInput("красная планета")
        app.rule.onNodeWithText("Сохранить").performClick()
        app.awaitChatList()
        // Both keys must be present at once: the saved name alone would not show that a user id
        // arrived.
        app.rule.pumpUntil { app.prefs.getString("my_user_id", null) != null && app.prefs.getString("name", null) == "Борис" }
    }
}
