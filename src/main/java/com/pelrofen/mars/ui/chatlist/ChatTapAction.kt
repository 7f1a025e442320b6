package com.pelrofen.mars.ui.chatlist

import androidx.compose.runtime.MutableState

/**
 * Both flags are fixed when the action is built, so an old instance toggles from outdated
 * selection state.
 */
internal class ChatTapAction(
    private val isSel: Boolean,
    private val isSelected: Boolean,
    private val chat: ChatUiModel,
    private val onChatClick: (String, String, String?) -> Unit,
    private val selChats: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        if (isSel) {
            // In selection mode a tap toggles the chat's selection instead of opening it
            selChats.value = if (isSelected) selChats.value - chat.chatId else selChats.value + chat.chatId
        } else {
            onChatClick(chat.partnerId, chat.name, chat.avatarUrl)
        }
    }
}
