package com.pelrofen.mars.ui.chatlist

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the guide panel, waits for its exit animation, then remembers the guide as passed
internal suspend fun passGuide(
    prefs: SharedPreferences,
    showGuidePanel: MutableState<Boolean>,
    showMainContent: MutableState<Boolean>,
) {
    showGuidePanel.value = false
    // Lets the panel's exit animation finish before the main content appears.
    delay(700)
    // If the coroutine is cancelled during the delay, the guide is never marked passed.
    prefs.edit().putBoolean("guide_passed", true).apply()
    showMainContent.value = true
}
