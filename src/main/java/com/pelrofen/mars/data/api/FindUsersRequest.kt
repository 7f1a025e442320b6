package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

// ========== USER ==========
@Serializable
data class FindUsersRequest(
    val phones: List<String>
)
