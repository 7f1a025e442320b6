/*
 * Request body for sending a chat message; type defaults to TEXT, and chatId, clientId and
 * mediaUrl use snake_case keys when serialized.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    @SerialName("chat_id") val chatId: String,
    val text: String,
    @SerialName("client_id") val clientId: String? = null,
    val type: String = "TEXT",
    @SerialName("media_url") val mediaUrl: String? = null,
    val duration: Int? = null,
)
