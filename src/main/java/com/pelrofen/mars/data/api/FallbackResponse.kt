/*
 * Serializable result holding a success flag, a localMessageId string and a Long timestamp.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FallbackResponse(
    val success: Boolean,
    val localMessageId: String,
    val timestamp: Long
)
