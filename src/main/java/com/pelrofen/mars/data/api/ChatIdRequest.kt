package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body containing only a `chat_id`. */
@Serializable
data class ChatIdRequest(
    @SerialName("chat_id") val chatId: String,
)
