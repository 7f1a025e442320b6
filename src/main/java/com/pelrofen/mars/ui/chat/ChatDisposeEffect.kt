/*
 * Runs the chat screen's effect cleanup: on dispose it cancels the job, releases voice playback,
 * then clears the view model's active chat.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import com.pelrofen.mars.util.MarsVoicePlayerManager

import kotlinx.coroutines.Job

class ChatDisposeEffect(
    private val job: Job,
    private val voicePlayerManager: MarsVoicePlayerManager,
    private val vm: ChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
        voicePlayerManager.release()
        vm.clearActiveChat()
    }
}
