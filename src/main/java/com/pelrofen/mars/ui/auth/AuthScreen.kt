/*
 * Renders a stateless sign-in form: a title over a glass card whose contents switch between the
 * steps chosen by AuthScreen. Each step is built from the same helpers: AuthField for input,
 * AuthMessages for the info and error lines, and AuthAction for the main button; the phrase and
 * code steps add a back button. While state.isLoading is true, the fields and the back button are
 * disabled and the main button becomes a spinner, so a step's request cannot be fired again until
 * it ends.
 */
package com.pelrofen.mars.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.mars.ui.theme.MarsColors

/**
 * Sign-in screen. The step comes from the state alone, in this order of priority: profile setup,
 * then phrase entry, then code entry, then phone entry. Every edit and action goes to the caller's
 * callbacks. The background stays transparent so the app background shows through.
 */
@Composable
fun AuthScreen(
    state: AuthUiState,
    onPhoneChanged: (String) -> Unit,
    onVerifyStarted: () -> Unit,
    onOtpChanged: (String) -> Unit,
    onOtpSubmitted: () -> Unit,
    onBackToPhone: () -> Unit,
    onPasscodeChanged: (String) -> Unit,
    onPasscodeConfirmed: () -> Unit,
    onProfileNameChanged: (String) -> Unit,
    onProfileSetupConfirmed: () -> Unit,
    onSetupPhraseChanged: (String) -> Unit
) {
    // The card clips, fills and borders with this one shape, so the border follows the rounded
    // corners.
    val cardShape = RoundedCornerShape(28.dp)
    // Fields and the back button are disabled while a request runs.
    val enabled = !state.isLoading

    // The insets are applied before verticalScroll, so the scrolling area ends above the status
    // bar, the navigation bar and the keyboard; the 24 dp padding sits inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Mars",
            color = MarsColors.TextPrimary,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardShape)
                .background(MarsColors.Glass)
                .border(1.dp, MarsColors.GlassBorder, cardShape)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // when takes the first true flag, so a state with several flags set shows the
            // highest-priority step, and a state with none shows the phone step.
            when {
                state.isProfileSetupRequired -> {
                    // Setup collects the name and the new secret phrase and confirms through
                    // onProfileSetupConfirmed; this step offers no way back.
                    AuthField(state.setupName, onProfileNameChanged, "Имя", "setup_name_input", enabled)
                    Spacer(Modifier.height(12.dp))
                    AuthField(state.setupSecretPhrase, onSetupPhraseChanged, "Секретная фраза", "setup_phrase_input", enabled)
                    AuthMessages(state)
                    AuthAction(state.isLoading, "Сохранить", onProfileSetupConfirmed)
                }

                state.isPhraseRequired -> {
                    // The phrase field reports to onPasscodeChanged and its button to
                    // onPasscodeConfirmed.
                    AuthField(state.loginSecretPhrase, onPasscodeChanged, "Секретная фраза", "phrase_input", enabled)
                    AuthMessages(state)
                    AuthAction(state.isLoading, "Войти", onPasscodeConfirmed)
                    BackToPhoneButton(onBackToPhone, enabled)
                }

                state.isCodeSent -> {
                    // Only digits are passed on, at most four of them.
                    AuthField(state.code, { onOtpChanged(it.filter(Char::isDigit).take(4)) }, "Код", "code_input", enabled, KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    AuthMessages(state)
                    AuthAction(state.isLoading, "Подтвердить", onOtpSubmitted)
                    BackToPhoneButton(onBackToPhone, enabled)
                }

                else -> {
                    // The phone keyboard type changes only the keyboard; the text is passed on
                    // unfiltered.
                    AuthField(state.phone, onPhoneChanged, "Номер телефона", "phone_input", enabled, KeyboardOptions(keyboardType = KeyboardType.Phone))
                    AuthMessages(state)
                    AuthAction(state.isLoading, "Получить код", onVerifyStarted)
                }
            }
        }
    }
}

/** A one-line field of a sign-in step, found by its test tag. */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    // singleLine keeps each entry on one horizontally scrolling row, and the label moves up onto
    // the outline once the field has text or focus.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = keyboardOptions,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    )
}

/**
 * Goes back to the phone step through the caller, and is disabled along with the fields while
 * loading.
 */
@Composable
private fun BackToPhoneButton(onBackToPhone: () -> Unit, enabled: Boolean) {
    TextButton(onClick = onBackToPhone, enabled = enabled) {
        Text("Назад", color = MarsColors.TextSecondary)
    }
}

/** The info line comes first, then the error line; each shows only when it is non-blank. */
@Composable
private fun AuthMessages(state: AuthUiState) {
    // A message of only spaces counts as absent, so the caller can hide a line with "" or null
    // alike.
    if (!state.successMessage.isNullOrBlank()) {
        Text(
            text = state.successMessage,
            color = MarsColors.TextSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
        )
    }
    if (!state.error.isNullOrBlank()) {
        Text(
            text = state.error,
            color = MarsColors.Error,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
        )
    }
}

/** The main button of a step, replaced by a spinner while a request is running. */
@Composable
private fun AuthAction(isLoading: Boolean, text: String, onClick: () -> Unit) {
    // The spacer stays in both branches, so the gap above the button or the spinner is the same.
    Spacer(Modifier.height(20.dp))
    if (isLoading) {
        // The 40 dp spinner takes the button's place; with no button to tap, onClick cannot run
        // again until isLoading clears.
        CircularProgressIndicator(
            color = MarsColors.Accent,
            modifier = Modifier.size(40.dp)
        )
    } else {
        // Full width and 50 dp high, with a 24 dp corner radius that rounds the ends almost fully.
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(24.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
        ) {
            Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
