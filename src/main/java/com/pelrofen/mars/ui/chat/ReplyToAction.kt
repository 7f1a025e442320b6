/*
 * Marks this message as the one being replied to by storing it in the reply state.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.MutableState

class ReplyToAction(private val message: ChatMessage, private val replyToState: MutableState<ChatMessage?>) : () -> Unit {

    override fun invoke() {
        replyToState.value = message
    }
}
