/*
 * Callable as a String callback; each call hands the phrase to AuthViewModel.onSetupPhraseChanged
 * unchanged.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class SetupPhraseChangedHandler(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(phrase: String) {
        viewModel.onSetupPhraseChanged(phrase)
    }
}
