/*
 * Serializable request body carrying a list of phone strings, which may be empty.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FindUsersRequest(
    val phones: List<String>
)
