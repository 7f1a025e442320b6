/*
 * Reply holding a status and an optional messageId, which decodes as null when the key is missing.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val status: String,
    val messageId: String? = null,
)
