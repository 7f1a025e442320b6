/*
 * Describes a user record decoded from JSON whose snake_case keys map onto Kotlin properties.
 */
package com.pelrofen.mars.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing avatar_url decodes to null through its default.
 */
@Serializable
data class MarsUser(
    val id: String,
    @SerialName("phone_normalized") val phoneNormalized: String,
    @SerialName("display_name") val name: String,
    @SerialName("avatar_url") val avatarUrl: String? = null
)
