/*
 * Reads device contacts, shows them at once, then matches them against users and republishes them
 * with registration data, sorted and filtered by the current search text. All screen state passes
 * through one MutableStateFlow, which is exposed read-only. allContacts keeps the last unfiltered
 * list, and search filtering works from it. Loading starts in init, and loadContactsList can be
 * called again with isSilent to refresh without a spinner or error message.
 */
package com.pelrofen.mars.ui.contacts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.mars.data.model.Contact
import com.pelrofen.mars.data.repository.ContactMatcherRepository
import com.pelrofen.mars.data.repository.ContactRepository
import com.pelrofen.mars.data.repository.MarsUserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ContactViewModel(application: Application) : AndroidViewModel(application) {

    private val contactRepository = ContactRepository(application.contentResolver)
    private val contactMatcherRepository = ContactMatcherRepository(MarsUserRepository(application))

    private val _uiState = MutableStateFlow(ContactUiState())
    val uiState: StateFlow<ContactUiState> = _uiState.asStateFlow()

    /**
     * Unfiltered source for onSearchQueryChanged; while it is empty, loading shows the spinner and
     * publishes the raw contacts early.
     */
    private var allContacts: List<Contact> = emptyList()

    init {
        loadContactsList()
    }

    fun loadContactsList(isSilent: Boolean = false) {
        viewModelScope.launch {
            // The spinner appears only on a non-silent load with nothing cached yet.
            if (!isSilent && allContacts.isEmpty()) {
                _uiState.update { it.copy(isLoading = true) }
            }

            try {
                // ЗАГРУЗКА НА ФОНОВОМ ПОТОКЕ (IO)
                val localContacts = withContext(Dispatchers.IO) {
                    contactRepository.loadContacts()
                }

                // Only the first load shows unmatched contacts straight away; on a refresh the
                // previous matched list stays visible until matching finishes.
                if (allContacts.isEmpty()) {
                    allContacts = localContacts
                    _uiState.update { it.copy(isLoading = false, contacts = localContacts) }
                }

                // МЭТЧИНГ КОНТАКТОВ НА ФОНОВОМ ПОТОКЕ (IO)
                val matchedContacts = withContext(Dispatchers.IO) {
                    contactMatcherRepository.matchContacts(localContacts)
                        .map { mc ->
                            mc.contact.copy(
                                isRegistered = mc.marsUser != null,
                                marsUserId = mc.marsUser?.id,
                                avatarUrl = mc.marsUser?.avatarUrl
                            )
                        }
                        .sortedWith(compareByDescending<Contact> { it.isRegistered }.thenBy { it.name })
                }

                allContacts = matchedContacts

                // Reapplies the stored query so text typed during loading still filters the
                // freshly matched list.
                _uiState.update { state ->
                    val queryEntry = state.searchQuery
                    val filteredList = if (queryEntry.isBlank()) matchedContacts else matchedContacts.filter {
                        it.name.contains(queryEntry, ignoreCase = true) || it.phone.contains(queryEntry)
                    }
                    state.copy(isLoading = false, contacts = filteredList, error = null)
                }

            } catch (e: Exception) {
                // If loadContacts succeeded with a non-empty list and matching then fails,
                // allContacts is already set, so no error is shown.
                if (!isSilent && allContacts.isEmpty()) {
                    _uiState.update { it.copy(isLoading = false, error = "Ошибка загрузки") }
                }
            }
        }
    }

    fun onSearchQueryChanged(query: String) {
        // Filtering is in memory: name matches ignore case, phone matches are plain substrings,
        // and a blank query restores the full list.
        val filteredList = if (query.isBlank()) allContacts else allContacts.filter {
            it.name.contains(query, ignoreCase = true) || it.phone.contains(query)
        }
        _uiState.update { it.copy(searchQuery = query, contacts = filteredList) }
    }
}
