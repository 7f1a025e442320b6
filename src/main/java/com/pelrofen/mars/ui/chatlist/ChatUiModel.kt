/*
 * Display fields for one chat row; chatId keys selection, while partnerId, name and avatarUrl feed
 * tap navigation.
 */
package com.pelrofen.mars.ui.chatlist

data class ChatUiModel(
    val chatId: String,
    val partnerId: String,
    val name: String,
    val text: String,
    val time: String,
    val avatarUrl: String? = null,
    val unreadCount: Int = 0,
    val isFromMe: Boolean = false,
    val isRead: Boolean = false,
    val timestamp: Long = 0L,
)
