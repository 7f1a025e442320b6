/*
 * Signs in a returning user with a phone code through AppUnderTest, checking that the token and
 * the user id end up in preferences once the chat list appears.
 */
package com.pelrofen.mars

import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeSignInTest {
    private val user = TestBackend.signUp("Анна", phrase = null)
    private val app = AppUnderTest()
    @get:Rule val rules = app.rules

    @Test
    fun returningUserSignsInWithCodeAndReachesChatList() {
        app.requestCode(user.phone)
        app.enterCode(user.phone)
        app.awaitChatList()
        // The token is stored by the time the chat list shows; the user id may come later, so it
        // is polled.
        assertNotNull(app.prefs.getString("jwt_token", null))
        app.rule.pumpUntil { app.prefs.getString("my_user_id", null) == user.id }
    }
}
