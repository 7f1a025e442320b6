/*
 * Serializable reply with a success flag and message; requiresPhrase is false when the field is
 * absent.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BaseResponse(
    val success: Boolean,
    val message: String,
    val requiresPhrase: Boolean = false
)
