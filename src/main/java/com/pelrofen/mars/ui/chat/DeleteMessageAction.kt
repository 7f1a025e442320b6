/*
 * Passes this message's id, as a one-element set, to the view model's delete.
 */
package com.pelrofen.mars.ui.chat

class DeleteMessageAction(private val viewModel: ChatViewModel, private val message: ChatMessage) : () -> Unit {

    override fun invoke() {
        viewModel.deleteMessages(setOf(message.id))
    }
}
