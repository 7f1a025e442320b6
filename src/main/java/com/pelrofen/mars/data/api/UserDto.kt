package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

/** A registered user found by phone. */
@Serializable
data class UserDto(
    val id: String,
    val phone: String? = null,
    val phoneNormalized: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null
)
