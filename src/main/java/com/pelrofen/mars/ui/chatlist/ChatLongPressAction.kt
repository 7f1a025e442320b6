/*
 * Long-press handler that gives a keyboard-tap haptic and adds the pressed chat to the shared
 * selection set.
 */
package com.pelrofen.mars.ui.chatlist

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState

internal class ChatLongPressAction(
    private val view: View,
    private val chat: ChatUiModel,
    private val selChats: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Set addition ignores duplicates, so repeated long presses leave one entry.
        selChats.value = selChats.value + chat.chatId
    }
}
