/*
 * Toggles one message id in the selected set; minus and plus build a new set, which is assigned
 * back to the state.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.MutableState

class MessageSelectToggle(
    private val message: ChatMessage,
    private val selMsgsState: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        selMsgsState.value = if (selMsgsState.value.contains(message.id)) {
            selMsgsState.value - message.id
        } else {
            selMsgsState.value + message.id
        }
    }
}
