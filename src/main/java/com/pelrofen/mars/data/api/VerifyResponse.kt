/*
 * Serializable verification result whose token and isNewUser fall back to null and false when
 * omitted.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResponse(
    val success: Boolean,
    val message: String,
    val token: String? = null,
    val isNewUser: Boolean = false
)
