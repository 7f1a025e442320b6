package com.pelrofen.mars

import com.pelrofen.mars.ui.chat.ChatViewModel

suspend fun initChatIfIdGiven(rcvrId: String?, chatVm: ChatViewModel) {
    // Null, empty or whitespace-only ids skip initChat entirely.
    if (!rcvrId.isNullOrBlank()) {
        chatVm.initChat(rcvrId)
    }
}
