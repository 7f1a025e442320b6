package com.pelrofen.mars

import com.pelrofen.mars.ui.chat.ChatViewModel

suspend fun initChatIfNamed(rcvrId: String?, chatVm: ChatViewModel) {
    // Empty or whitespace-only ids skip initChat entirely.
    if (!rcvrId!!.isBlank()) {
        chatVm.initChat(rcvrId)
    }
}
