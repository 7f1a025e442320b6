/*
 * Turns intents from the activity's intent flow into navigation, but only when the user is
 * authorized and auth has finished initializing. Shared files are stored as URI strings in
 * MarsAppState.pendingSharedUris for the chats screen, and late deep links are opened through the
 * nav graph. Chat-opening extras then route to a single chat, whatever the intent's action.
 */
package com.pelrofen.mars

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.pelrofen.mars.ui.auth.AuthUiState

internal suspend fun collectSharedIntents(
    activity: MainActivity,
    authSt: State<AuthUiState>,
    navCtrl: NavHostController
) {
    // The auth state is read only here, on entry, and is not checked again for each collected
    // intent.
    if (!authSt.value.isAuthorized || authSt.value.isInitializing) return
    activity.intentFlow.collect { intent ->
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (uri != null) { MarsAppState.pendingSharedUris = listOf(uri.toString()); navCtrl.navigate("chats") { popUpTo(0) } }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                // A null or empty list is ignored, so nothing is stored and no navigation happens.
                if (!uris.isNullOrEmpty()) { MarsAppState.pendingSharedUris = uris.map { it.toString() }; navCtrl.navigate("chats") { popUpTo(0) } }
            }
            // The NavHost opens the launch intent's link itself; a link that arrives later is opened
            // here, once: its data is cleared so that a replay does not open it again.
            Intent.ACTION_VIEW -> if (intent !== activity.intent && intent.data?.let(navCtrl.graph::hasDeepLink) == true) {
                navCtrl.navigate(intent.data!!); intent.data = null
            }
        }
        // These extras are read for every action, so a share intent that also carries OPEN_CHAT_ID
        // opens that chat after going to chats.
        val chatId = intent.getStringExtra("OPEN_CHAT_ID")
        val chatName = intent.getStringExtra("OPEN_CHAT_NAME") ?: "Собеседник"
        val chatAvatar = intent.getStringExtra("OPEN_CHAT_AVATAR") ?: ""
        val highlightId = intent.getStringExtra("HIGHLIGHT_MESSAGE_ID") ?: ""
        if (chatId != null) {
            // The id and highlight are removed so a replayed intent does not reopen the chat; name
            // and avatar stay but are unused without an id.
            intent.removeExtra("OPEN_CHAT_ID"); intent.removeExtra("HIGHLIGHT_MESSAGE_ID")
            // Each part is URI-encoded so a slash or '?' in a value cannot break the route; for
            // example, id "a/b" becomes "a%2Fb".
            navCtrl.navigate("chat/${Uri.encode(chatId)}/${Uri.encode(chatName)}?avatarUrl=${Uri.encode(chatAvatar)}&highlightId=${Uri.encode(highlightId)}") { popUpTo("chats") }
        }
    }
}
