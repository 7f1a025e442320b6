/*
 * Immutable chat-list screen state: display rows, per-chat typing flags and a loading flag.
 */
package com.pelrofen.mars.ui.chatlist

data class ChatListScreenState(
    val chats: List<ChatUiModel> = emptyList(),
    val typingChats: Map<String, Boolean> = emptyMap(),
    val isLoading: Boolean = true,
)
