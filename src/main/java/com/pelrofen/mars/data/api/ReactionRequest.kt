package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A null reaction clears it. */
@Serializable
data class ReactionRequest(
    @SerialName("message_id") val messageId: String,
    val reaction: String? = null
)
