/*
 * Forwards the messages held in the pending-forward state to the chosen profile's validId, then
 * closes the forward UI, clears the selection and shows a toast.
 */
package com.pelrofen.mars.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

class ForwardConfirmAction(
    private val viewModel: ChatViewModel,
    private val profile: ForwardProfileDto,
    private val ctx: Context,
    private val msgsToForwardState: MutableState<Set<String>>,
    private val showFwdState: MutableState<Boolean>,
    private val selMsgsState: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        // The pending set is read here before it is emptied below, so this call must stay first.
        viewModel.forwardMessages(msgsToForwardState.value, profile.validId)
        showFwdState.value = false
        selMsgsState.value = emptySet()
        msgsToForwardState.value = emptySet()
        Toast.makeText(ctx, "Переслано!", Toast.LENGTH_SHORT).show()
    }
}
