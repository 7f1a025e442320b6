/*
 * Serializable profile setup payload; only displayName is required.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two nullable fields default to null, and secretPhrase serializes as secret_phrase.
 */
@Serializable
data class SetupProfileRequest(
    val displayName: String,
    val avatarUrl: String? = null,
    @SerialName("secret_phrase")
    val secretPhrase: String? = null
)
