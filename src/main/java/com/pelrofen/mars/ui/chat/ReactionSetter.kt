/*
 * Sets a reaction on this message; a blank emoji string is passed on as null.
 */
package com.pelrofen.mars.ui.chat

class ReactionSetter(private val viewModel: ChatViewModel, private val message: ChatMessage) :
    (String) -> Unit {

    override fun invoke(emoji: String) = viewModel.setReaction(message.id, emoji.ifBlank { null })
}
