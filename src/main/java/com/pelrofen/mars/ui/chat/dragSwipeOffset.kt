/*
 * Snaps the swipe offset by 60% of each drag delta, capped at 0; e.g. -50 plus a drag of -10 gives
 * -56.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dragSwipeOffset(offsetX: Animatable<Float, AnimationVector1D>, dragAmount: Float) {
    val target = (offsetX.value + dragAmount * 0.6f).coerceAtMost(0f)
    offsetX.snapTo(target)
}
