/*
 * Runs as a background coroutine job that uploads one local media file, optionally compressing it
 * first, and then turns a placeholder chat message into a real one sent through the chat
 * repository. While it works, the placeholder row keyed by TEMP_MSG_ID is deleted and reinserted
 * with progress text, and a foreground notification shows the compression and upload percentages.
 * Exceptions, including HTTP 5xx responses, cause a retry that keeps the source file. Other
 * outcomes delete the source, and any compressed copy is deleted whenever the try block has been
 * entered.
 */
package com.pelrofen.mars.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.local.dao.MessageDao
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.data.repository.PrivateChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import java.io.File
import java.util.UUID

/**
 * Missing FILE_PATH, CHAT_ID, RECEIVER_ID, TEMP_MSG_ID or a stored jwt_token fails the work
 * permanently, before any file handling starts.
 */
class MediaUploadWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val channelId = "media_upload_channel"
    /**
     * Masking with 0x7FFFFFFF keeps the id non-negative, so a hashCode of -5 becomes 2147483643;
     * each temp message then gets its own notification. The fallback 1001 only matters for
     * construction, since doWork fails without TEMP_MSG_ID.
     */
    private val notificationId = inputData.getString("TEMP_MSG_ID")?.hashCode()?.and(0x7FFFFFFF) ?: 1001

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val filePathStr = inputData.getString("FILE_PATH") ?: return@withContext Result.failure()
        // Both an absent type and the wildcard are sent as application/octet-stream.
        val mimeType = inputData.getString("MIME_TYPE")?.takeIf { it != "*/*" } ?: "application/octet-stream"
        val isVideo = inputData.getBoolean("IS_VIDEO", false)
        val isImage = inputData.getBoolean("IS_IMAGE", false)
        val isAudio = inputData.getBoolean("IS_AUDIO", false)
        val chatId = inputData.getString("CHAT_ID") ?: return@withContext Result.failure()
        val receiverId = inputData.getString("RECEIVER_ID") ?: return@withContext Result.failure()
        val tempMsgId = inputData.getString("TEMP_MSG_ID") ?: return@withContext Result.failure()

        createChannel()
        // Progress 0 makes the notification bar indeterminate until real percentages arrive.
        setForeground(createForegroundInfo(0, "Подготовка..."))

        val db = DatabaseProvider.getDatabase(context)
        val messageDao = db.messageDao()
        val sharedPrefs = context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)

        val token = sharedPrefs.getString("jwt_token", null) ?: return@withContext Result.failure()
        // Without a stored user id, messages are attributed to the literal sender "me".
        val senderId = sharedPrefs.getString("my_user_id", "me") ?: "me"

        var fileToUpload = File(filePathStr)
        var compressedFile: File? = null
        // Stays null until metadata is read, so placeholder updates made earlier carry no
        // duration.
        var finalDuration: Int? = null
        // The source file must survive a retry, otherwise the next attempt finds nothing to upload
        var keepSourceFile = false

        try {
            if (isImage) {
                updatePlaceholderMessage(messageDao, tempMsgId, chatId, senderId, finalDuration, "⏳ Сжатие фото...")
                val compressedImg = MediaCompressorManager.compressImage(context, fileToUpload)
                // An empty or missing compression result leaves the original file as the upload
                // source.
                if (compressedImg != null && compressedImg.exists() && compressedImg.length() > 0) {
                    fileToUpload = compressedImg
                    compressedFile = compressedImg
                }
            }

            if (isVideo) {
                updatePlaceholderMessage(messageDao, tempMsgId, chatId, senderId, finalDuration, "⏳ Сжатие видео...")
                val compressedVid = MediaCompressorManager.compressVideo(context, Uri.fromFile(fileToUpload)) { progress ->
                    if (progress % 5 == 0) updateNotificationUI(progress, "Сжатие: $progress%")
                }
                // Video output must exceed 1024 bytes to replace the original; smaller results are
                // treated as unusable.
                if (compressedVid != null && compressedVid.exists() && compressedVid.length() > 1024) {
                    fileToUpload = compressedVid
                    compressedFile = compressedVid
                }
            }

            if (isVideo || isAudio) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, Uri.fromFile(fileToUpload))
                    // Milliseconds are truncated to whole seconds, so 65400 becomes 65; any read
                    // failure leaves the duration null.
                    finalDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { (it / 1000).toInt() }
                } catch (e: Exception) {} finally { try { retriever.release() } catch (e: Exception) {} }
            }

            // An empty file is a permanent failure: no retry, and the finally block deletes the
            // source.
            if (fileToUpload.length() == 0L) {
                updatePlaceholderMessage(messageDao, tempMsgId, chatId, senderId, finalDuration, "❌ Ошибка файла (0 байт)", status = "FAILED")
                notificationManager.cancel(notificationId)
                return@withContext Result.failure()
            }

            updatePlaceholderMessage(messageDao, tempMsgId, chatId, senderId, finalDuration, "⏳ Отправка на Марс...")

            val mediaType = mimeType.toMediaType()
            val progressRequestBody = ProgressRequestBody(fileToUpload, mediaType) { progress ->
                updateNotificationUI(progress, "Отправка: $progress%")
            }

            val filePart = MultipartBody.Part.createFormData("file", fileToUpload.name, progressRequestBody)
            val response = RetrofitClient.api.uploadMedia("Bearer $token", filePart)

            val body = response.body()
            // A temporary server error is retried like a network failure, keeping the source.
            if (response.code() >= 500) throw java.io.IOException("HTTP ${response.code()}")
            // Only non-5xx errors reach this point, such as a 4xx or a missing body, and they fail
            // without retry.
            if (!response.isSuccessful || body == null) {
                updatePlaceholderMessage(messageDao, tempMsgId, chatId, senderId, finalDuration, "❌ Ошибка сервера", status = "FAILED")
                notificationManager.cancel(notificationId)
                return@withContext Result.failure()
            }

            // The returned url serves both as the suffix of the message content and as its
            // mediaUrl.
            val serverFileName = body.url

            // Image is checked first, so if several flags are set the earliest match in this order
            // decides both content and type.
            val finalContent = when {
                isImage -> "§§§MEDIA:IMAGE§§§$serverFileName"
                isVideo -> "§§§MEDIA:VIDEO§§§$serverFileName"
                isAudio -> "§§§MEDIA:AUDIO§§§$serverFileName"
                else -> "§§§MEDIA:FILE§§§$serverFileName"
            }
            val messageType = when {
                isImage -> "IMAGE"
                isVideo -> "VIDEO"
                isAudio -> "AUDIO"
                else -> "FILE"
            }

            // The placeholder is removed first, and the real message gets a fresh UUID instead of
            // reusing tempMsgId.
            messageDao.deleteMessageById(tempMsgId)
            val newRealMsgId = UUID.randomUUID().toString()

            // The message starts as PENDING and becomes SENT only when the repository call
            // succeeds.
            messageDao.insertMessage(
                MessageEntity(
                    newRealMsgId, chatId, senderId,
                    finalContent, System.currentTimeMillis(),
                    newRealMsgId, null, "PENDING", false,
                    type = messageType, mediaUrl = serverFileName, duration = finalDuration
                )
            )

            val chatRepo = PrivateChatRepository(context.applicationContext)

            val sendResult = chatRepo.sendMessage(
                chatId, finalContent, newRealMsgId,
                senderId, receiverId, messageType,
                serverFileName, finalDuration
            )

            // A failed send leaves the message PENDING and the notification showing, yet the work
            // still reports success and is not retried.
            if (sendResult.isSuccess) {
                messageDao.updateMessageStatus(newRealMsgId, "SENT")
                notificationManager.cancel(notificationId)
            }

            Result.success()

        } catch (e: Exception) {
            // Marking the source as kept means the retry can rebuild everything from the original
            // file.
            keepSourceFile = true
            updatePlaceholderMessage(messageDao, tempMsgId, chatId, senderId, finalDuration, "❌ Сбой сети", status = "FAILED")
            Result.retry()
        } finally {
            // The source is deleted after a success or a permanent failure.
            if (!keepSourceFile) {
                try { File(filePathStr).delete() } catch (e: Exception) {}
            }
            // The compressed copy is removed even before a retry, so the next attempt compresses
            // again from the source.
            try { compressedFile?.delete() } catch (e: Exception) {}
        }
    }

    private fun updateNotificationUI(progress: Int, text: String) {
        // Only the notification is taken from the ForegroundInfo, and posting it with the same id
        // replaces the foreground notification in place.
        notificationManager.notify(notificationId, createForegroundInfo(progress, text).notification)
    }

    // Replaces the placeholder message with one showing the current upload state
    private suspend fun updatePlaceholderMessage(messageDao: MessageDao, tempMsgId: String, chatId: String, senderId: String, duration: Int?, content: String, status: String = "UPLOADING") {
        // Delete-then-insert rewrites the row with a fresh timestamp, and swallowed errors keep a
        // display failure from aborting the upload.
        try {
            messageDao.deleteMessageById(tempMsgId)
            messageDao.insertMessage(MessageEntity(tempMsgId, chatId, senderId, content, System.currentTimeMillis(), tempMsgId, null, status, false, duration = duration))
        } catch (e: Exception) {}
    }

    private fun createForegroundInfo(progress: Int, text: String): ForegroundInfo {
        // The maximum is 100, so progress values are read as percentages.
        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle("Отправка на Марс")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress, progress == 0)
            .build()

        // From Android Q on, the foreground work is declared as the data sync service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    private fun createChannel() {
        // Low importance keeps the ongoing progress notification silent, and calling this on every
        // run reuses the same channel id.
        val channel = NotificationChannel(channelId, "Загрузка медиа", NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
    }
}
