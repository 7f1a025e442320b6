/*
 * A no-argument callback; each invocation calls AuthViewModel.verifyAuthCode on the held model.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class VerifyAuthCodeHandler(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyAuthCode()
    }
}
