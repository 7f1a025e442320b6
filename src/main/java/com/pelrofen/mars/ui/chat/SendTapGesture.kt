/*
 * Pointer-input handler that fires the send action as soon as the first press lands, then plays a
 * keyboard-tap haptic.
 */
package com.pelrofen.mars.ui.chat

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.sendTapGesture(
    onSendClick: () -> Unit,
    view: View
) {
    val down = awaitFirstDown()
    // Marks the press consumed so that other handlers checking consumption ignore it.
    down.consume()
    onSendClick()
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}
