/*
 * Holds one chat message: text, sender side, time, optional reply fields, status (default
 * PENDING), type (default TEXT), media and reaction.
 */
package com.pelrofen.mars.ui.chat

data class ChatMessage(
    val id: String,
    val text: String,
    val isFromMe: Boolean,
    val time: String,
    val replyId: String? = null,
    val replyMsg: String? = null,
    val status: String = "PENDING",
    val type: String = "TEXT",
    val mediaUrl: String? = null,
    val duration: Int? = null,
    val reaction: String? = null
)
