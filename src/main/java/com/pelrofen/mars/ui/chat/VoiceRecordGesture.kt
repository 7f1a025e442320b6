/*
 * Handles one press-and-hold voice recording. Without microphone permission it only requests it.
 * Otherwise it marks recording in the caller-owned states and follows the pointer until release or
 * a leftward cancel, then resets the states and reports stop or cancel. recordDurationSec is only
 * zeroed here, so a stop is reported only if it rises elsewhere during the hold.
 */
package com.pelrofen.mars.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat

suspend fun AwaitPointerEventScope.voiceRecordGesture(
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onVoiceStart: () -> Unit,
    view: View,
    onVoiceCancel: () -> Unit,
    onVoiceStop: (Int) -> Unit,
    isRecording: MutableState<Boolean>,
    recordDurationSec: MutableState<Int>,
    dragOffset: MutableState<Float>
) {
    val down = awaitFirstDown()
    val hasPermission = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        // This press ends here, so after permission is granted the user must press again.
        return
    }
    isRecording.value = true
    recordDurationSec.value = 0
    dragOffset.value = 0f
    onVoiceStart()
    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    var cancelled = false
    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is missing from the event, the loop ends as a release.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val rawDelta = change.position.x - down.position.x
        // Only leftward movement updates the offset, damped to 70%. For example, a 300 px drag
        // gives -210, which passes the cancel limit.
        if (rawDelta < 0) dragOffset.value = (rawDelta * 0.7f)
        // Sliding far enough to the left cancels the recording and ends the gesture
        if (dragOffset.value < -200 && !cancelled) {
            cancelled = true
            isRecording.value = false
            dragOffset.value = 0f
            onVoiceCancel()
            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
            break
        }
    }
    // For example, a quick release with the duration still at 0 is reported as a cancel.
    if (!cancelled) {
        isRecording.value = false
        dragOffset.value = 0f
        if (recordDurationSec.value > 0) onVoiceStop(recordDurationSec.value) else onVoiceCancel()
    }
}
