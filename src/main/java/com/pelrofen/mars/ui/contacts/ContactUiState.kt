/*
 * Holds one immutable snapshot of loading flag, search text, shown contacts and optional error.
 */
package com.pelrofen.mars.ui.contacts

import com.pelrofen.mars.data.model.Contact

data class ContactUiState(
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val contacts: List<Contact> = emptyList(),
    val error: String? = null
)
