/*
 * Stages a picked file for sending, inserting a placeholder message first, then copying the
 * content into the cache directory and handing its path and metadata to a background upload worker
 * that needs network. If any step throws, the placeholder is replaced by a failed message.
 */
package com.pelrofen.mars.ui.chat

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.util.MediaUploadWorker
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

suspend fun ChatViewModel.stageAndEnqueueUpload(
    tempId: String,
    targetChatId: String,
    mySenderId: String,
    context: android.content.Context,
    uri: android.net.Uri,
    partnerId: String
) {
    val tempMsg = MessageEntity(
        id = tempId,
        chatId = targetChatId,
        senderId = mySenderId,
        content = "⏳ Подготовка файла...",
        timestamp = System.currentTimeMillis(),
        status = "UPLOADING"
    )
    // Inserted before any file work so the chat shows the pending item at once; its id is passed
    // to the worker as TEMP_MSG_ID.
    messageDao.insertMessage(tempMsg)

    try {
        val cr = context.contentResolver
        var mimeType = cr.getType(uri)
        val path = uri.path?.lowercase(Locale.getDefault()) ?: ""

        // When the resolver gives no type or a generic one, the lowercased path suffix decides,
        // e.g. a null type with path ".../Song.MP3" becomes "audio/mpeg", so isAudio is true.
        // Unknown suffixes keep "application/octet-stream".
        if (mimeType == null || mimeType == "application/octet-stream") {
            mimeType = when {
                path.endsWith(".apk") -> "application/vnd.android.package-archive"
                path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
                path.endsWith(".png") -> "image/png"
                path.endsWith(".mp4") -> "video/mp4"
                path.endsWith(".mp3") -> "audio/mpeg"
                path.endsWith(".m4a") -> "audio/mp4"
                else -> mimeType ?: "application/octet-stream"
            }
        }

        val isImage = mimeType?.startsWith("image/") == true
        val isVideo = mimeType?.startsWith("video/") == true
        val isAudio = mimeType?.startsWith("audio/") == true
        
        var ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // ".m4a" has no branch here, so it ends as "bin" if the map returns no extension.
        if (ext == null || ext == "bin") {
            ext = when {
                path.endsWith(".apk") || mimeType == "application/vnd.android.package-archive" -> "apk"
                path.endsWith(".jpg") || path.endsWith(".jpeg") -> "jpg"
                path.endsWith(".png") -> "png"
                path.endsWith(".mp4") -> "mp4"
                path.endsWith(".mp3") -> "mp3"
                else -> "bin"
            }
        }

        // The timestamp keeps names distinct between uploads; the extension lets the file be typed
        // by name later.
        val fileName = "mars_temp_${System.currentTimeMillis()}.$ext"
        val tempFile = File(context.cacheDir, fileName)

        // If the resolver returns no stream, nothing is copied.
        cr.openInputStream(uri)?.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        }

        val data = Data.Builder()
            .putString("FILE_PATH", tempFile.absolutePath)
            .putString("MIME_TYPE", mimeType)
            .putBoolean("IS_VIDEO", isVideo)
            .putBoolean("IS_IMAGE", isImage) 
            .putBoolean("IS_AUDIO", isAudio)
            .putString("CHAT_ID", targetChatId)
            .putString("RECEIVER_ID", partnerId)
            .putString("TEMP_MSG_ID", tempId)
            .build()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(MediaUploadWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)

    } catch (e: Exception) {
        notifyTypingStopped()
        // Deleting then re-inserting swaps the placeholder for a failed entry with the same id.
        messageDao.deleteMessageById(tempId)
        messageDao.insertMessage(tempMsg.copy(content = "❌ Ошибка чтения файла", status = "FAILED"))
    }
}
