/*
 * Keeps at most one MediaRecorder and the file it last wrote to. A caller starts a recording, ends
 * it with stop or cancel, and then reads getAudioFile.
 */
package com.pelrofen.mars.util

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** Records voice messages from the microphone into an AAC file in the app's cache. */
class MarsAudioRecorder(private val app: Application) {

    private var recorder: MediaRecorder? = null
    private var audioFile: File? = null

    fun startRecording() {
        stopRecording()
        val file = File(app.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        audioFile = file
        try {
            // API 31 and newer take a context in the constructor; older versions only have the
            // deprecated one. The setters follow the order MediaRecorder requires, ending with
            // prepare and start.
            recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(app) else @Suppress("DEPRECATION") MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(64000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Any setup failure is swallowed, and the method returns with no recording running.
            recorder?.release()
            recorder = null
        }
    }

    /** Ends the recording; the file stays for getAudioFile(). */
    fun stopRecording() {
        val r = recorder ?: return
        // Cleared before stop, so a repeated call returns early and never releases the same
        // recorder twice. stop throws when nothing valid was recorded; that is ignored so release
        // still runs.
        recorder = null
        try { r.stop() } catch (_: Exception) { }
        r.release()
    }

    /** Ends the recording and deletes its file. */
    fun cancelRecording() {
        stopRecording()
        audioFile?.delete()
        audioFile = null
    }

    fun getAudioFile(): File? = audioFile
}
