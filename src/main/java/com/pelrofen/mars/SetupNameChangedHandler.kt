/*
 * Callable as a String callback; each call hands the name to AuthViewModel.onSetupNameChanged.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class SetupNameChangedHandler(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onSetupNameChanged(name)
    }
}
