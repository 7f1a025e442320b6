/*
 * Keeps the video scene and navigation in step with auth state and route. A fully signed-in user
 * gets FLIGHT while still on auth, and otherwise a route-based scene. A signed-out user gets EARTH
 * and is sent to auth. Signed-in users who still need profile setup match neither branch, so
 * nothing changes.
 */
package com.pelrofen.mars

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.pelrofen.mars.ui.auth.AuthUiState
import com.pelrofen.mars.ui.components.VideoScene

suspend fun updateVideoScene(
    navCtrl: NavHostController,
    currentRoute: String?,
    authSt: State<AuthUiState>,
    currentScene: MutableState<VideoScene>,
) {
    when {
        authSt.value.isAuthorized &&
                !authSt.value.isProfileSetupRequired -> {
            // Авторизация и при необходимости регистрация завершены — туннель полёта
            when {
                navCtrl.currentDestination?.route == "auth" ->
                    currentScene.value = VideoScene.FLIGHT
                // FLIGHT is never replaced here; for example, route "settings" during FLIGHT keeps
                // FLIGHT.
                currentScene.value != VideoScene.FLIGHT ->
                    currentScene.value = when {
                        currentRoute == "chats" -> VideoScene.MARS_BASE
                        currentRoute == "contacts" -> VideoScene.CONTACTS
                        currentRoute == "settings" -> VideoScene.SETTINGS
                        currentRoute?.startsWith("chat/") == true -> VideoScene.CHAT
                        else -> VideoScene.MARS_BASE
                    }
            }
        }
        !authSt.value.isAuthorized -> {
            // Не авторизован — с любого экрана на Землю и сброс навигации в auth
            currentScene.value = VideoScene.EARTH
            // When already on auth, no second auth entry is pushed.
            if (navCtrl.currentDestination?.route != "auth") {
                navCtrl.navigate("auth") {
                    popUpTo(0)
                }
            }
        }
    }
}
