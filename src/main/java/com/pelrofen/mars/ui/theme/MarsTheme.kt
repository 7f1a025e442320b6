/*
 * Defines the app's colour palette and wraps content in a Material 3 theme built from it. Screens
 * use MarsColors directly, and MarsDarkColorScheme maps the same colours onto Material roles, so
 * buttons, text fields and switches pick them up without colours passed explicitly.
 */
package com.pelrofen.mars.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared colours of the dark "glass" look. Screens draw over the video or 2D background, so the
 * glass colours are semi-transparent.
 */
object MarsColors {
    // Mars orange; AccentBright is the lighter tone used for highlights and particles.
    val Accent = Color(0xFFE8552B)
    val AccentBright = Color(0xFFFF8A5C)
    val Background = Color(0xFF0C0C12)
    // About 80% opaque near-black, the same as the chat input.
    val Glass = Color(0xCC1A1A1C)
    val GlassBorder = Color(0x33FFFFFF)
    val TextPrimary = Color.White
    val TextSecondary = Color(0x88FFFFFF)
    val Error = Color(0xFFFF6B6B)
}

/**
 * Only the listed roles are set here; darkColorScheme fills every other role with its defaults.
 */
private val MarsDarkColorScheme = darkColorScheme(
    primary = MarsColors.Accent,
    onPrimary = Color.White,
    secondary = MarsColors.AccentBright,
    onSecondary = Color.Black,
    background = MarsColors.Background,
    onBackground = MarsColors.TextPrimary,
    surface = MarsColors.Background,
    onSurface = MarsColors.TextPrimary,
    // Labels, placeholders and unfocused outlines of text fields read these two.
    onSurfaceVariant = MarsColors.TextSecondary,
    outline = Color(0x66FFFFFF),
    error = MarsColors.Error,
    onError = Color.Black
)

/** The app is always dark, whatever the system setting. */
@Composable
fun MarsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MarsDarkColorScheme,
        content = content
    )
}
