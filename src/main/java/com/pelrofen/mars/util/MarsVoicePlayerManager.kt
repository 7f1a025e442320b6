/*
 * Plays voice message URLs one at a time through an ExoPlayer that reads through the shared voice
 * cache, and publishes the current URL, the playing flag and the progress fraction as state flows.
 * Player listener callbacks drive the side effects: changes in playing state take or abandon
 * transient audio focus, and active playback holds the proximity sensor listener and wake lock.
 * Proximity readings then switch output between earpiece and loudspeaker. play and release are
 * queued on the main-thread handler, and release must be the last call on an instance.
 */
package com.pelrofen.mars.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@UnstableApi
class MarsVoicePlayerManager(private val context: Context) : SensorEventListener {

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays null when creation fails, and every use checks for null; it is held only while
     * playback is active.
     */
    private var wakeLock: PowerManager.WakeLock?
    private var isSensorActive = false

    /**
     * Null means no item is loaded; play compares against it to choose between toggling and
     * loading.
     */
    private val _currentPlayingUrl = MutableStateFlow<String?>(null)
    val currentPlayingUrl: StateFlow<String?> = _currentPlayingUrl.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Fraction of the duration from 0 to 1; it changes only through play, seekTo, updateProgress
     * and the end-of-playback reset.
     */
    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    // Слушатель фокуса (без действий)
    private val focusListener = AudioManager.OnAudioFocusChangeListener { /* Voice focus changed */ }
    /**
     * Keeps the last request so that releaseAudioFocus abandons that same request; null while no
     * focus is held.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * -1 means no volume is saved; any other value is the voice-call volume from before a near
     * reading raised it to maximum.
     */
    private var previousEarpieceVolume = -1

    val player: ExoPlayer

    init {
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache failure makes reads go to the upstream source
        // instead of failing playback.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(MarsVoiceCache.get(context))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setDataSourceFactory(cacheDataSourceFactory)
            )
            .build()

        // Skip ExoPlayer's built-in audio focus — we manage it manually.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(), false
        )

        // Any exception here leaves wakeLock null, so the screen-off behaviour is skipped and
        // playback still works.
        wakeLock = try {
            powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Mars::ProximityWakeLock")
        } catch (e: Exception) { null }

        player.addListener(object : Player.Listener {
            // Focus follows actual playing, so buffering or pausing gives focus back to other
            // apps.
            override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                _isPlaying.value = isPlayingNow
                if (isPlayingNow) grabAudioFocus() else releaseAudioFocus()
            }

            private fun checkSensorRegistration() {
                // Buffering with play requested counts as active, while a paused item
                // (playWhenReady false), a finished item or an empty player does not.
                val isActivePlayback = player.playWhenReady && player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE

                if (isActivePlayback) {
                    if (!isSensorActive) {
                        try {
                            if (wakeLock != null && !wakeLock!!.isHeld) {
                                // 10 * 60 * 1000 = 600000 ms, so the lock ends by itself after ten
                                // minutes even if it is never released.
                                wakeLock!!.acquire(10 * 60 * 1000L)
                            }
                        } catch (e: Exception) { }

                        proximitySensor?.also { sensor ->
                            sensorManager.registerListener(this@MarsVoicePlayerManager, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                        }
                        // Set even when the device has no proximity sensor, so the wake lock is
                        // not taken again on every callback.
                        isSensorActive = true
                    }
                } else {
                    if (isSensorActive) {
                        sensorManager.unregisterListener(this@MarsVoicePlayerManager)
                        isSensorActive = false
                    }
                    // Runs on every inactive callback, not only after leaving active playback;
                    // both calls do nothing when there is no held lock or saved volume.
                    releaseWakeLock()
                    resetAudioRouting()
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Pausing or resuming can start or end active playback, so registration is
                // rechecked.
                checkSensorRegistration()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                checkSensorRegistration()
                if (playbackState == Player.STATE_ENDED) {
                    // Clearing the URL makes a later play of the same URL load the item again
                    // instead of toggling a finished player.
                    _currentPlayingUrl.value = null
                    _progress.value = 0f
                    _isPlaying.value = false
                    // Seeking, stopping and clearing leave the player idle and empty, which the
                    // next state callback treats as inactive.
                    player.seekTo(0)
                    player.stop()
                    player.clearMediaItems()
                }
            }
        })
    }

    /**
     * Builds a new request on each call and overwrites the stored one, so only the latest request
     * is abandoned later.
     */
    private fun grabAudioFocus() {
        val focusAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // Используем наш focusListener
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(focusAttributes)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(focusListener)
            .build()

        audioFocusRequest = focusRequest
        audioManager.requestAudioFocus(focusRequest)
    }

    private fun releaseAudioFocus() {
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        audioFocusRequest = null
    }

    fun play(url: String) {
        mainHandler.post {
            // The toggle reads player.isPlaying, so an item that is still buffering gets play
            // again rather than a pause.
            if (_currentPlayingUrl.value == url) {
                if (player.isPlaying) player.pause() else player.play()
            } else {
                _currentPlayingUrl.value = url
                _progress.value = 0f
                player.setMediaItem(MediaItem.fromUri(url))
                player.prepare()
                player.play()
            }
        }
    }

    fun seekTo(url: String, positionFraction: Float) {
        if (_currentPlayingUrl.value == url) {
            val duration = player.duration
            if (duration > 0) {
                // For example, a duration of 30000 ms with a fraction of 0.5 seeks to 15000 ms,
                // and progress is set to 0.5 right away without waiting for updateProgress.
                player.seekTo((duration * positionFraction).toLong())
                _progress.value = positionFraction
            }
        }
    }

    /**
     * Nothing in this class calls it on a timer, so progress moves only when this is invoked; for
     * example, a position of 15000 ms in 60000 ms gives 0.25. A paused or unknown-duration player
     * keeps the last value.
     */
    fun updateProgress() {
        val duration = player.duration
        if (duration > 0 && player.isPlaying) {
            _progress.value = player.currentPosition.toFloat() / duration.toFloat()
        }
    }

    fun release() {
        // Queued like play, so a release runs after any play posted before it.
        mainHandler.post {
            player.release()
            releaseAudioFocus()
            sensorManager.unregisterListener(this)
            releaseWakeLock()
            resetAudioRouting()
        }
    }

    /**
     * Undoes the earpiece routing from onSensorChanged and restores the saved voice-call volume
     * once, then resets the marker to -1 so a later near reading saves a fresh value.
     */
    private fun resetAudioRouting() {
        mainHandler.post {
            try {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(), false
                )
                if (previousEarpieceVolume != -1) {
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_VOICE_CALL,
                        previousEarpieceVolume,
                        0
                    )
                    previousEarpieceVolume = -1
                }
            } catch (e: Exception) { }
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
        } catch (e: Exception) { }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_PROXIMITY) return

        val distance = event.values[0]
        // Близко, если расстояние меньше максимального диапазона датчика (без датчика — 5)
        val maxRange = proximitySensor?.maximumRange ?: 5f

        // With a maximum range of 5, a reading of 0 counts as near and a reading of 5 counts as
        // far.
        val isNear = distance < maxRange || distance <= 0f

        if (isNear) {
            mainHandler.post {
                try {
                    // Communication mode, speakerphone off and voice-communication usage together
                    // send playback to the earpiece.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = false
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_VOICE_COMMUNICATION)
                            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                            .build(), false
                    )
                    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    // Only the first near reading saves the volume, so repeated readings do not
                    // replace it with the maximum already set.
                    if (previousEarpieceVolume == -1) previousEarpieceVolume = currentVolume
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0)
                } catch (e: Exception) { }
            }
        } else {
            // ПРИ ОТДАЛЕНИИ СРАЗУ ВОЗВРАЩАЕМ ГРОМКИЙ ДИНАМИК
            resetAudioRouting()
        }
    }

    /**
     * Accuracy changes are ignored, because only the distance value is used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
