/*
 * A no-argument callback; each invocation calls AuthViewModel.submitProfileSetup on the held
 * model.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class SubmitProfileSetupHandler(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitProfileSetup()
    }
}
