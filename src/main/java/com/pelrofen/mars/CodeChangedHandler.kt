/*
 * Callable as a String callback; each call hands the code to AuthViewModel.onCodeChanged.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class CodeChangedHandler(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onCodeChanged(code)
    }
}
