/*
 * Serializable payload pairing a message id with its replacement text, under snake_case JSON keys.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(
    @SerialName("message_id") val messageId: String,
    @SerialName("new_text") val newText: String
)
