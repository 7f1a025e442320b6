/*
 * Chat-list load state holding domain chats and optional error text.
 */
package com.pelrofen.mars.ui.chatlist

import com.pelrofen.mars.data.model.Chat

data class ChatListUiState(
    val isLoading: Boolean = false,
    val chats: List<Chat> = emptyList(),
    val error: String? = null
)
