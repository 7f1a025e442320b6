/*
 * Holds one chat message, defaulting to a sent, unread message of type TEXT.
 */
package com.pelrofen.mars.data.model

/**
 * The media fields, duration and reaction stay null unless the caller sets them.
 */
data class Message(
    val id: String,
    val chatId: String,
    val text: String,
    val time: String,
    val isMine: Boolean,
    val isSent: Boolean = true,
    val isRead: Boolean = false,
    val type: String = "TEXT",
    val mediaUrl: String? = null,
    val localMediaPath: String? = null,
    val duration: Int? = null,
    val reaction: String? = null
)
