/*
 * Starts the app with a stored session whose cached name is stale, expects it to open straight to
 * the chat list, and waits until the server's name replaces the cached one.
 */
package com.pelrofen.mars

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRestartTest {
    private val user = TestBackend.signUp("Глеб", phrase = null)
    private val app = AppUnderTest { TestBackend.storeSession(user.copy(name = "Старое имя")) }
    @get:Rule val rules = app.rules

    @Test
    fun restartWithStoredTokenOpensChatListAndRefreshesProfile() {
        app.awaitChatList()
        app.rule.pumpUntil { app.prefs.getString("name", null) == "Глеб" }
    }
}
