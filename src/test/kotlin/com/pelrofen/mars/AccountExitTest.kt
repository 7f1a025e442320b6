/*
 * Robolectric UI tests for leaving an account from settings. Each test signs up a new user, stores
 * its session before launch so the app opens on the chat list, and then opens settings.
 */
package com.pelrofen.mars

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountExitTest {
    private val user = TestBackend.signUp("Ева", phrase = null)
    private val app = AppUnderTest { TestBackend.storeSession(user) }
    @get:Rule val rules = app.rules
    private val rule get() = app.rule

    private fun openSettings() {
        app.awaitChatList()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.awaitText("Выйти")
    }

    @Test
    fun logoutReturnsToPhoneEntry() {
        openSettings()
        rule.onNodeWithText("Выйти").performSemanticsAction(SemanticsActions.OnClick)
        rule.awaitTag("phone_input")
        // Logout must also clear the stored token, not just show the phone entry screen.
        assertNull(app.prefs.getString("jwt_token", null))
    }

    @Test
    fun deleteAccountRemovesItOnServerAndReturnsToPhoneEntry() {
        openSettings()
        rule.onNodeWithText("Удалить аккаунт").performSemanticsAction(SemanticsActions.OnClick)
        rule.awaitText("Удалить аккаунт?")
        // Restricted to nodes inside the dialog, so the click lands on the confirm button and not
        // on text behind it.
        rule.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        rule.awaitTag("phone_input")
        // The old token must no longer work on the server: fetching the profile with it returns
        // 401.
        assertEquals(401, runBlocking { com.pelrofen.mars.data.api.RetrofitClient.api.getMyProfile("Bearer ${user.token}").code() })
    }
}
