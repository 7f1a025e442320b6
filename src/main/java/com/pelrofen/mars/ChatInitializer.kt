package com.pelrofen.mars

import com.pelrofen.mars.ui.chat.ChatViewModel

suspend fun initChatIfNamed(rcvrId: String?, chatVm: ChatViewModel) {
    // Null, empty or whitespace-only ids skip initChat entirely.
    if (!rcvrId.isNullOrBlank()) {
        chatVm.initChat(rcvrId)
    }
}
