/*
 * Plays a full-screen video behind other content, picking a raw video resource for each scene and
 * hiding each switch behind a short fade to black. One remembered ExoPlayer lasts for the
 * composable's lifetime. Each scene change stops it, loads the new clip and reveals it again. A
 * volume target is eased by an animation and written into the player. The flight clip plays once
 * with its audio faded near the end, then a player listener fades to black and calls the finish
 * callback; lifecycle events pause and resume playback, and disposal releases the player.
 */
package com.pelrofen.mars.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.pelrofen.mars.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MarsVideoBackground(
    modifier: Modifier = Modifier,
    scene: VideoScene,
    onFlightFinished: () -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val exoPlayer = remember {
        ExoPlayer.Builder(context).build()
    }

    // These let the long-lived listener read the newest callback and scene without being
    // registered again.
    val currentOnFlightFinished by rememberUpdatedState(onFlightFinished)
    val currentScene by rememberUpdatedState(scene)

    val scope = rememberCoroutineScope()

    // isVideoSwitching drives the black overlay; audioVolume is only a target, eased by
    // animatedVolume over 2000 ms.
    var isVideoSwitching by remember { mutableStateOf(false) }
    var audioVolume by remember { mutableStateOf(0f) }

    val fadeAlpha by animateFloatAsState(
        targetValue = if (isVideoSwitching) 1f else 0f,
        animationSpec = tween(250),
        label = "fade"
    )

    val animatedVolume by animateFloatAsState(
        targetValue = audioVolume,
        animationSpec = tween(2000),
        label = "volume"
    )

    // Every animation frame gives a new animatedVolume, which relaunches this effect and writes
    // that value into the player.
    LaunchedEffect(animatedVolume) {
        exoPlayer.volume = animatedVolume
    }

    // A new scene cancels the previous run, including the flight polling loop. The fade to black
    // is skipped if a switch is already showing it, as after the flight-end listener.
    LaunchedEffect(scene) {
        if (!isVideoSwitching) {
            isVideoSwitching = true
            audioVolume = 0f
            delay(250)
        }

        exoPlayer.stop()
        exoPlayer.clearMediaItems()

        val videoRes = when (scene) {
            VideoScene.EARTH -> R.raw.earth_loop
            VideoScene.FLIGHT -> R.raw.mars_warp
            VideoScene.MARS_BASE -> R.raw.mars_base
            VideoScene.CONTACTS -> R.raw.contacts_bg
            VideoScene.SETTINGS -> R.raw.settings_bg
            VideoScene.CHAT -> R.raw.chat_bg
        }

        val mediaItem = MediaItem.fromUri(
            "android.resource://${context.packageName}/$videoRes"
        )
        exoPlayer.setMediaItem(mediaItem)
        // Flight must not loop, so STATE_ENDED can fire; other scenes repeat forever.
        exoPlayer.repeatMode = if (scene == VideoScene.FLIGHT) {
            Player.REPEAT_MODE_OFF
        } else {
            Player.REPEAT_MODE_ALL
        }

        exoPlayer.volume = 0f
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true

        // A short pause lets the new clip start before the 250 ms fade from black begins.
        delay(100)
        isVideoSwitching = false

        if (scene == VideoScene.FLIGHT) {
            // The loop checks every 100 ms. Example: duration 8000 and position 6100 leave 1900 ≤
            // 2000, so the target drops to 0 and fades over the last two seconds. The duration > 0
            // check skips the unknown, negative duration before the clip is prepared.
            audioVolume = 0.25f
            delay(100)
            // Fade the audio out during the last two seconds of the flight clip
            while (true) {
                val duration = exoPlayer.duration
                val position = exoPlayer.currentPosition
                if (duration > 0 && (duration - position) <= 2000L) {
                    audioVolume = 0f
                    break
                }
                // Ends the loop if the clip finished before the two-second window was seen.
                if (exoPlayer.playbackState == Player.STATE_ENDED) break
                delay(100)
            }
        } else {
            audioVolume = 0f
        }
    }

    // Pauses on pause or stop and resumes on resume, so the video does not play while the screen
    // is hidden.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> exoPlayer.play()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> exoPlayer.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (currentScene == VideoScene.FLIGHT && playbackState == Player.STATE_ENDED) {
                    // The screen stays black after the callback until the next scene's effect
                    // clears isVideoSwitching.
                    scope.launch {
                        isVideoSwitching = true
                        delay(250)
                        currentOnFlightFinished()
                    }
                }
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            exoPlayer.removeListener(listener)
        }
    }

    // Keyed on Unit, so this runs once, when the composable leaves composition, and frees the
    // remembered player.
    DisposableEffect(Unit) {
        onDispose {
            exoPlayer.stop()
            exoPlayer.release()
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { playerView ->
                if (playerView.player != exoPlayer) {
                    playerView.player = exoPlayer
                }
            }
        )

        // Drawn on top of the video: fadeAlpha 0 shows the clip, and 1 covers it in black.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = fadeAlpha))
        )
    }
}
