/*
 * Serializable profile update payload; both fields default to null, and phoneVisibility serializes
 * as phone_visibility.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val bio: String? = null,
    @SerialName("phone_visibility")
    val phoneVisibility: String? = null
)
