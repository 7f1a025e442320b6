/*
 * A no-argument callback; each invocation calls AuthViewModel.verifyAuthPhrase on the held model.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class VerifyAuthPhraseHandler(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyAuthPhrase()
    }
}
