/*
 * Wraps the remote chat API for one-to-one chats. Each call reads the saved JWT from shared
 * preferences and sends it as a Bearer header. The request runs on the IO dispatcher, and the HTTP
 * response is mapped to a value or an error. Most methods return a Result and catch exceptions,
 * but createPrivateChat throws instead. When sendMessage fails, it enqueues a unique WorkManager
 * job so SyncMessagesWorker can retry later.
 */
package com.pelrofen.mars.data.repository

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.pelrofen.mars.data.api.ChatIdRequest
import com.pelrofen.mars.data.api.CreateChatRequest
import com.pelrofen.mars.data.api.EditMessageRequest
import com.pelrofen.mars.data.api.MessageDto
import com.pelrofen.mars.data.api.MessageIdRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.api.SendMessageRequest
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.data.work.SyncMessagesWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PrivateChatRepository(private val context: Context) {

    /**
     * Internal visibility lets other code in the same module reach api, getToken and kickWorker.
     */
    internal val api = RetrofitClient.api
    private val messageDao = DatabaseProvider.getDatabase(context).messageDao()

    /**
     * Returns null when no "jwt_token" is stored in the "mars_cache" preferences, and every caller
     * turns that null into an exception before any request is made.
     */
    internal fun getToken(): String? {
        val prefs = context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
        return prefs.getString("jwt_token", null)
    }

    /**
     * The job runs only while a network is connected. After a retry it waits under linear backoff:
     * 10 seconds, then 20, then 30.
     */
    internal fun kickWorker() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val syncWork = OneTimeWorkRequestBuilder<SyncMessagesWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE adds this request after a pending "MarsSync" chain, or starts a new
        // chain if the existing one failed or was cancelled, so repeated send failures never run
        // two syncs in parallel.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "MarsSync",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            syncWork
        )
    }

    /**
     * Unlike the other methods, this one throws. A missing token, a non-2xx status, or a body
     * without chatId each raise an Exception, and network errors propagate to the caller.
     */
    suspend fun createPrivateChat(otherUserPhoneOrId: String): String {
        return withContext(Dispatchers.IO) {
            val token = getToken() ?: throw Exception("Нет токена авторизации")
            val request = CreateChatRequest(otherUserPhoneOrId)

            val response = api.createChat("Bearer $token", request)

            if (response.isSuccessful && response.body() != null) {
                response.body()?.chatId ?: throw Exception("Сервер не вернул ID чата")
            } else {
                throw Exception("Ошибка сервера: ${response.code()}")
            }
        }
    }

    /**
     * A successful response with an empty body yields an empty list rather than a failure.
     */
    suspend fun getMessages(chatId: String): Result<List<MessageDto>> {
        return withContext(Dispatchers.IO) {
            try {
                val token = getToken() ?: throw Exception("Нет токена")
                val response = api.getMessages("Bearer $token", chatId)
                if (response.isSuccessful) {
                    Result.success(response.body() ?: emptyList())
                } else {
                    Result.failure(Exception("Ошибка загрузки истории"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * type, mediaUrl and duration pass straight into the request. On success the result carries
     * the caller's clientId, not a server-assigned id.
     */
    suspend fun sendMessage(
        chatId: String,
        text: String,
        clientId: String,
        senderId: String,
        receiverId: String,
        type: String = "TEXT",
        mediaUrl: String? = null,
        duration: Int? = null
    ): Result<String> {
        // NonCancellable lets the request and any worker enqueue finish even if the caller's
        // coroutine is cancelled mid-send.
        return withContext(Dispatchers.IO + NonCancellable) {

            // Placeholder texts shown while media uploads are never sent to the server
            if (text == "🎤 Отправка войса..." || text == "⏳ Загрузка на Марс...") {
                return@withContext Result.failure(Exception("Локальная заглушка"))
            }

            try {
                val token = getToken() ?: throw Exception("Нет токена")

                val req = SendMessageRequest(chatId, text, clientId, type, mediaUrl, duration)

                val response = api.sendMessage("Bearer $token", req)

                if (response.isSuccessful) {
                    Result.success(clientId)
                } else {
                    // A non-2xx response also schedules the sync worker, so server-side failures
                    // get a background retry just like network errors.
                    kickWorker()
                    Result.failure(Exception("Сбой шлюза: ${response.code()}"))
                }
            } catch (e: Exception) {
                // This catch also covers a missing token, so even an unauthenticated send enqueues
                // the worker.
                kickWorker()
                Log.e("PrivateChatRepo", "Нет сети, пуля осталась в буфере: ${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * Follows the same token, request and Result pattern as deleteMessage and clearChatHistory.
     * Their failure messages omit the HTTP status code.
     */
    suspend fun editMessage(messageId: String, newText: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val token = getToken() ?: throw Exception("Нет токена")
                val req = EditMessageRequest(messageId, newText)
                val response = api.editMessage("Bearer $token", req)
                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Сбой редактирования"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun deleteMessage(messageId: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val token = getToken() ?: throw Exception("Нет токена")
                val req = MessageIdRequest(messageId)
                val response = api.deleteMessage("Bearer $token", req)
                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Сбой удаления"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun clearChatHistory(chatId: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val token = getToken() ?: throw Exception("Нет токена")
                val request = ChatIdRequest(chatId)

                val response = api.clearChatHistory("Bearer $token", request)

                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Сбой очистки"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Here chatId is passed directly rather than wrapped in ChatIdRequest. The failure message
     * includes the HTTP status code, for example "Сбой сервера: 500".
     */
    suspend fun markChatAsRead(chatId: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val token = getToken() ?: throw Exception("Нет токена")
                val response = api.markChatAsRead("Bearer $token", chatId)
                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Сбой сервера: ${response.code()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
