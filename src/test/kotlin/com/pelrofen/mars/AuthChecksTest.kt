/*
 * Covers two parts of sign-in: the back button on code entry, driven through the UI with
 * AppUnderTest, and the error messages AuthViewModel sets when required inputs are empty.
 */
package com.pelrofen.mars

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.mars.ui.auth.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthChecksTest {
    private val app = AppUnderTest()
    @get:Rule val rules = app.rules

    @Test
    fun backFromCodeEntryReturnsToPhoneEntry() {
        app.requestCode(TestBackend.newPhone())
        app.rule.awaitTag("code_input")
        app.rule.onNodeWithText("Назад").performClick()
        app.rule.awaitTag("phone_input")
        app.rule.onNodeWithText("Получить код").assertExists()
    }

    @Test
    fun viewModelRefusesEmptyInputs() {
        val vm = AuthViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Runs the action, then idles the main looper so that work the view model posted there
        // finishes before the error is read.
        fun errorAfter(action: () -> Unit): String? { action(); shadowOf(Looper.getMainLooper()).idle(); return vm.uiState.value.error }
        assertEquals("Введите номер телефона", errorAfter { vm.requestAuthCode() })
        assertEquals("Введите код из 4 цифр", errorAfter { vm.verifyAuthCode() })
        assertEquals("Произнесите свою фразу", errorAfter { vm.verifyAuthPhrase() })
        assertEquals("Введите имя", errorAfter { vm.submitProfileSetup() })
        // Once a name is set, the same call fails on the next check, which shows that the name is
        // checked before the acoustic key.
        vm.onSetupNameChanged("Имя")
        assertEquals("Установите акустический ключ", errorAfter { vm.submitProfileSetup() })
        // Editing the phone clears the previous error.
        vm.onPhoneChanged("1")
        assertEquals(null, vm.uiState.value.error)
    }
}
