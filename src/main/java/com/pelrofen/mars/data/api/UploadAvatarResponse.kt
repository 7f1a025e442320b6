/*
 * Serializable response with one required url; decoding fails if it is missing.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadAvatarResponse(
    val url: String
)
