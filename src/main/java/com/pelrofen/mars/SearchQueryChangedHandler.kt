/*
 * Callable as a String callback; each call hands the query to
 * ContactViewModel.onSearchQueryChanged unchanged.
 */
package com.pelrofen.mars

import com.pelrofen.mars.ui.contacts.ContactViewModel

internal class SearchQueryChangedHandler(
    private val viewModel: ContactViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChanged(query)
    }
}
