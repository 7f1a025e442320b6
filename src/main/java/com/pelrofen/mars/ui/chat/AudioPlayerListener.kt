/*
 * Mirrors the player's playing flag into a Compose state so UI reading it recomposes.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class AudioPlayerListener(
    private val isPlayingState: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }
}
