package com.pelrofen.mars.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

suspend fun completeSwipeToReply(
    offsetX: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
    onSwipeToReply: () -> Unit
) {
    // A swipe far enough to the left triggers a reply before the bubble springs back
    if (offsetX.value <= -60f) {
        // An offset of exactly -60 also triggers the reply.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onSwipeToReply()
    }
    // A damping ratio below 1 lets the bubble overshoot zero slightly before settling.
    val spec = spring<Float>(dampingRatio = 0.6f)
    offsetX.animateTo(0f, spec)
}
