/*
 * Callable as a String callback; each call hands the phone to AuthViewModel.onPhoneChanged.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.auth.AuthViewModel

internal class PhoneChangedHandler(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.onPhoneChanged(phone)
    }
}
