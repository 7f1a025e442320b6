/*
 * Serializable pair of a phone number and a code, both plain strings.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyRequest(
    val phone: String,
    val code: String
)
