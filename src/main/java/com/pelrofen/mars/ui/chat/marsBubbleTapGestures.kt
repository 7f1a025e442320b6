/*
 * Handles taps and long presses on a chat bubble, switching behavior on selection mode and
 * toggling the shared reaction-menu flag.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.marsBubbleTapGestures(
    haptic: HapticFeedback,
    isSelectionMode: Boolean,
    onSelect: () -> Unit,
    showReactionMenu: MutableState<Boolean>,
) {
    // A long press always closes the reaction menu; outside selection mode it also calls onSelect.
    detectTapGestures(
        onLongPress = { _ ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            showReactionMenu.value = false
            if (!isSelectionMode) onSelect()
        },
        onTap = { _ ->
            if (isSelectionMode) {
                // In selection mode a tap selects instead of toggling the menu.
                onSelect()
            } else {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                showReactionMenu.value = !showReactionMenu.value
            }
        },
    )
}
