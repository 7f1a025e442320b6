package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

/** The signed-in user's own profile. */
@Serializable
data class ProfileDto(
    val id: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val bio: String? = null,
    val phoneVisibility: String? = null
)
