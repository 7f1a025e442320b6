package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

/** Request body carrying the phone number to create a chat for. */
@Serializable
data class CreateChatRequest(val phone: String)
