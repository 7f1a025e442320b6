package com.pelrofen.mars.ui.chat

/**
 * Waits half a second, then calls uploadFile for each URI string in order, using the application
 * context.
 */
suspend fun ChatViewModel.uploadUrisAfterDelay(urisToUpload: List<String>) {
    kotlinx.coroutines.delay(500)
    urisToUpload.forEach { uriString ->
        uploadFile(android.net.Uri.parse(uriString), getApplication())
    }
}
