/*
 * Serializable payload carrying a receiver, text, a local message id, a type defaulting to TEXT,
 * and optional media fields.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaUrl gets a snake_case key; the other keys keep their camelCase property names.
 */
@Serializable
data class FallbackMessageRequest(
    val receiverId: String,
    val text: String,
    val localMessageId: String,
    val type: String = "TEXT",
    @SerialName("media_url") val mediaUrl: String? = null,
    val duration: Int? = null
)
