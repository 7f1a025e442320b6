/*
 * Waits two seconds, then swaps the flight scene for Mars base and opens chats.
 */
package com.pelrofen.mars

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.pelrofen.mars.ui.components.VideoScene
import kotlinx.coroutines.delay

suspend fun transitionToMarsBase(
    navCtrl: NavHostController,
    currentScene: MutableState<VideoScene>,
) {
    if (currentScene.value != VideoScene.FLIGHT) return
    delay(2_000L)
    currentScene.value = VideoScene.MARS_BASE
    navCtrl.navigate("chats") {
        // Inclusive popUpTo removes auth itself, so Back cannot return to it.
        popUpTo("auth") { inclusive = true }
    }
}
