/*
 * Wraps one phone string in a data class that kotlinx.serialization can encode, with the field
 * name as its key.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRequest(
    val phone: String
)
