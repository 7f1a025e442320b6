/*
 * Releases the wrapped ExoPlayer when its Compose effect is disposed, freeing the player's
 * resources.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDispose(private val exoPlayer: ExoPlayer): DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
