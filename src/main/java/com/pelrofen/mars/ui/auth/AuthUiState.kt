/*
 * Holds one immutable snapshot of the sign-in and profile-setup screen: the phone, code, name and
 * secret-phrase text inputs, progress and outcome flags, the current user's profile fields, and
 * error or success messages.
 */
package com.pelrofen.mars.ui.auth

/**
 * Defaults give the starting state, where only isInitializing is true and every other flag, text
 * and nullable field is false, empty or null; since every property is a val, a change needs a new
 * instance, for example via copy.
 */
data class AuthUiState(
    val phone: String = "",
    val code: String = "",
    val isCodeSent: Boolean = false,
    val setupName: String = "",
    val isInitializing: Boolean = true,
    val isLoading: Boolean = false,
    val isAuthorized: Boolean = false,
    val isProfileSetupRequired: Boolean = false,
    val currentUserDisplayName: String? = null,
    val currentUserAvatarUrl: String? = null,
    val currentUserPhone: String? = null,
    val currentUserBio: String? = null,
    val currentUserPhoneVisibility: String? = null,
    val error: String? = null,
    val successMessage: String? = null,
    val isPhraseRequired: Boolean = false,
    val setupSecretPhrase: String = "",
    val loginSecretPhrase: String = ""
)
