package com.pelrofen.mars

import android.net.Uri
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

suspend fun updateCurrentChatId(
    currentRoute: String?,
    navBackStackEntry: State<NavBackStackEntry?>
) {
    // Routes outside "chat/" clear the id. A missing rcvrId argument decodes to an empty string.
    MarsAppState.currentChatId = if (currentRoute?.startsWith("chat/") == true) {
        Uri.decode(
            navBackStackEntry.value
                ?.arguments
                ?.getString("rcvrId")
                .orEmpty()
        )
    } else {
        null
    }
}
