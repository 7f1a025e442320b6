/*
 * Serializable pair of a phone number and a phrase, kept as two plain strings.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPhraseRequest(
    val phone: String,
    val phrase: String
)
