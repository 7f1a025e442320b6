/*
 * Deletes each message locally first and then on the server, ignoring server errors. When every
 * loaded message is deleted, it also clears the chat history on the server.
 */
package com.pelrofen.mars.ui.chat

internal suspend fun deleteMessagesJob(ids: Set<String>, viewModel: ChatViewModel) {
    for (id in ids) {
        viewModel.messageDao.deleteMessageById(id)
        try { viewModel.privateChatRepo.deleteMessage(id) } catch (_: Exception) { }
    }
    // Compares only counts.
    if (ids.size == viewModel._messages.value.size) {
        viewModel.getActualChatId()?.let { viewModel.privateChatRepo.clearChatHistory(it) }
    }
}
