package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One chat of the server's list, as also kept in "chat_list_cache"; lastMessageAt is epoch millis. */
@Serializable
data class ChatDto(
    val id: String,
    val partnerId: String? = null,
    val partnerName: String? = null,
    @SerialName("partner_avatar") val partnerAvatar: String? = null,
    val lastMessageText: String? = null,
    val lastMessageAt: String? = null,
    val isFromMe: Boolean? = null
)
