/*
 * Chat UI state: loading flag, messages, current user id, input text, error.
 */
package com.pelrofen.mars.ui.chat

data class ChatUiState(
    val isLoading: Boolean = false,
    val messages: List<MarsUiMessage> = emptyList(),
    val currentUserId: String? = null,
    val inputText: String = "",
    val error: String? = null
)
