/*
 * Callable as a String callback; each call hands the phrase to AuthViewModel.onLoginPhraseChanged
 * unchanged.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class LoginPhraseChangedHandler(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(phrase: String) {
        viewModel.onLoginPhraseChanged(phrase)
    }
}
