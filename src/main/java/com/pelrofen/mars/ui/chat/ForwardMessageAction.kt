/*
 * Opens the forward UI for a single message; the pending-forward set is replaced, not extended,
 * with this message's id.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.MutableState

class ForwardMessageAction(
    private val message: ChatMessage,
    private val msgsToForwardState: MutableState<Set<String>>,
    private val showFwdState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        msgsToForwardState.value = setOf(message.id)
        showFwdState.value = true
    }
}
