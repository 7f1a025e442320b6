/*
 * Chat as the domain layer sees it; only id and title have no defaults.
 */
package com.pelrofen.mars.data.model

data class Chat(
    val id: String,
    val title: String,
    val lastMessage: String? = null,
    val timestamp: Long? = null,
    val unreadCount: Int = 0,
    val avatarUrl: String? = null
)
