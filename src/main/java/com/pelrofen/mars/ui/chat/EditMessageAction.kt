/*
 * Starts editing a message by storing it as the message being edited and filling the input text
 * state with its formatted text.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.MutableState

class EditMessageAction(
    private val message: ChatMessage,
    private val editMsgState: MutableState<ChatMessage?>,
    private val msgTxtState: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        editMsgState.value = message
        msgTxtState.value = formatPreviewText(message.text)
    }
}
