package com.pelrofen.mars.ui.chat

/**
 * One user messages can be forwarded to: validId is the partner's user id, validName the name shown.
 */
data class ForwardProfileDto(
    val validId: String,
    val validName: String,
    val avatarUrl: String?
)
