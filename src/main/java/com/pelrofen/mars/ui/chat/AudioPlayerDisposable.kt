/*
 * Compose effect cleanup that detaches the given listener from the player and then releases that
 * player.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class AudioPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: AudioPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
