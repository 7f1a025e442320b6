/*
 * A no-argument callback; each invocation calls AuthViewModel.requestAuthCode on the held model.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class RequestAuthCodeHandler(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestAuthCode()
    }
}
