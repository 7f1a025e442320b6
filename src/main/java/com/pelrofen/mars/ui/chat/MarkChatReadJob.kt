/*
 * Marks one server chat as read through the private chat repository.
 */
package com.pelrofen.mars.ui.chat

internal suspend fun markChatReadJob(viewModel: ChatViewModel, serverChatId: String) {
    viewModel.privateChatRepo.markChatAsRead(serverChatId)
}
