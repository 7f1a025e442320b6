/*
 * Wraps SafeAvatar and clips it to a circle, passing the model, fallback text and font size
 * through unchanged.
 */
package com.pelrofen.mars.ui.common

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.pelrofen.mars.ui.components.SafeAvatar

@Composable
fun MarsAvatar(
    model: Any?,
    modifier: Modifier = Modifier,
    fallbackText: String = "?",
    fontSize: TextUnit = 24.sp
) {
    // The clip comes after the caller's modifiers, so it shapes whatever size they set.
    SafeAvatar(
        model = model,
        modifier = modifier.clip(CircleShape),
        fallbackText = fallbackText,
        fontSize = fontSize
    )
}
