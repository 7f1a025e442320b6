/*
 * Immutable chat message for display; by default it is plain text with no media, duration or
 * reaction.
 */
package com.pelrofen.mars.ui.chat

data class MarsUiMessage(
    val id: String,
    val text: String,
    val senderId: String,
    val timestamp: Long,
    val type: String = "TEXT",
    val mediaUrl: String? = null,
    val duration: Int? = null,
    val reaction: String? = null
)
