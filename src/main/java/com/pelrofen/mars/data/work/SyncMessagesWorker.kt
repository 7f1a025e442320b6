/*
 * Background job that resends every locally stored message whose status is PENDING. It loads those
 * messages from the local database, reads the saved token from preferences, and posts each message
 * through one of two API calls. Each accepted message is marked SENT in the database. At the end
 * it either emits the app-wide refresh signal or asks WorkManager to run the job again.
 */
package com.pelrofen.mars.data.work

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.pelrofen.mars.MarsAppState
import com.pelrofen.mars.data.api.FallbackMessageRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.api.SendMessageRequest
import com.pelrofen.mars.data.local.provider.DatabaseProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncMessagesWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            val db = DatabaseProvider.getDatabase(applicationContext)
            val dao = db.messageDao()

            // 1. Ищем всё, что не ушло
            val pendingMessages = dao.getMessagesByStatus("PENDING")
            // An empty queue ends as success before preferences or the API are touched, so no
            // refresh signal is emitted.
            if (pendingMessages.isEmpty()) return@withContext Result.success()

            val prefs: SharedPreferences = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
            // A missing token returns failure, not retry, so WorkManager will not rerun this
            // request by itself.
            val token = prefs.getString("jwt_token", null) ?: return@withContext Result.failure()

            // Проверка инициализации API
            val api = try {
                RetrofitClient.api
            } catch (e: Exception) {
                // If reading the API client throws, the job returns retry and stops before sending
                // any message.
                return@withContext Result.retry()
            }

            var isAllSuccess = true

            // One message failing does not stop the loop; the remaining messages are still
            // attempted.
            for (msg in pendingMessages) {
                try {
                    // A chat id with this prefix goes to the fallback endpoint, for example
                    // "offline_42" is sent with receiverId "42".
                    if (msg.chatId.startsWith("offline_")) {
                        // Логика Фолбэка
                        val targetId = msg.chatId.removePrefix("offline_")
                        // The local id is the client id, or the message id when that is null.
                        val fallbackRequest = FallbackMessageRequest(
                            receiverId = targetId,
                            text = msg.content,
                            localMessageId = msg.clientId ?: msg.id,
                            type = msg.type, mediaUrl = msg.mediaUrl, duration = msg.duration
                        )
                        val response = api.sendFallbackMessage("Bearer $token", fallbackRequest)
                        if (response.isSuccessful) {
                            dao.updateMessageStatus(msg.id, "SENT")
                            dao.markAsSent(msg.id)
                        } else { isAllSuccess = false }
                    } else {
                        // Логика обычного сообщения
                        val request = SendMessageRequest(
                            chatId = msg.chatId,
                            text = msg.content,
                            clientId = msg.clientId ?: msg.id,
                            type = msg.type, mediaUrl = msg.mediaUrl, duration = msg.duration
                        )
                        val response = api.sendMessage("Bearer $token", request)
                        if (response.isSuccessful) {
                            dao.updateMessageStatus(msg.id, "SENT")
                            dao.markAsSent(msg.id)
                        } else { isAllSuccess = false }
                    }
                } catch (e: Exception) {
                    // A thrown error is logged and counted like a rejected response, so the loop
                    // goes on.
                    Log.e("SyncWorker", "Пуля не прошла: ${e.message}")
                    isAllSuccess = false
                }
            }

            // 2. Итог синхронизации
            if (isAllSuccess) {
                // The signal is emitted only when every pending message was accepted.
                MarsAppState.refreshSignal.tryEmit(Unit)
                Result.success()
            } else {
                // A retry sends again only messages still PENDING, because accepted ones were
                // already marked SENT.
                Result.retry()
            }
        }
    }
}
