package com.pelrofen.mars.data.api

import kotlinx.serialization.Serializable

/** A message as the server sends and takes it; createdAt is epoch milliseconds as digits. */
@Serializable
data class MessageDto(
    val id: String? = null,
    val chatId: String? = null,
    val senderId: String,
    val receiverId: String? = null,
    val clientId: String? = null,
    val text: String,
    val createdAt: String? = null,
    val readAt: String? = null,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val type: String? = null,
    val mediaUrl: String? = null,
    val duration: Int? = null,
    val reaction: String? = null
)
