package com.pelrofen.mars

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

suspend fun updateCurrentChatId(
    currentRoute: String?,
    navBackStackEntry: State<NavBackStackEntry?>
) {
    // Routes outside "chat/" clear the id. A missing rcvrId argument gives an empty string.
    // Navigation has decoded the argument already.
    MarsAppState.currentChatId = if (currentRoute?.startsWith("chat/") == true) {
        navBackStackEntry.value
            ?.arguments
            ?.getString("rcvrId")
            .orEmpty()
    } else {
        null
    }
}
