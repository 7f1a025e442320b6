/*
 * Calls updateProgress on the voice player every 50 ms until the calling coroutine is cancelled.
 */
package com.pelrofen.mars.ui.chat

import com.pelrofen.mars.util.MarsVoicePlayerManager

import kotlinx.coroutines.delay

suspend fun voiceProgressLoop(voicePlayerManager: MarsVoicePlayerManager) {
    while (true) {
        delay(50)
        voicePlayerManager.updateProgress()
    }
}
