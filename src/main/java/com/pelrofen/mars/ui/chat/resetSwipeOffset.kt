/*
 * Springs the swipe offset back to 0; a damping ratio of 0.6 is below 1, so it bounces slightly.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun resetSwipeOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    val spec = spring<Float>(dampingRatio = 0.6f)
    offsetX.animateTo(0f, spec)
}
