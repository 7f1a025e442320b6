package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

/** Result of creating a chat: the chat id, or an error message. */
@Serializable
data class CreateChatResponse(
    val chatId: String? = null,
    val error: String? = null,
)
