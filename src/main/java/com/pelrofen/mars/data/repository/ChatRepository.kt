/*
 * Reads the token from "mars_cache" for each server call and runs the calls on the IO dispatcher,
 * turning every error, a missing token included, into a failed Result. chatUpdates carries no
 * data, only a tick each time Room re-reads the chats table.
 */
package com.pelrofen.mars.data.repository

import android.content.Context
import com.pelrofen.mars.data.api.ChatDto
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** The user's chat list on the server, and a signal whenever chats stored on this device change. */
class ChatRepository(private val context: Context) {

    /**
     * map { } turns each emitted list into Unit, so collectors learn that chats changed but not
     * what changed.
     */
    val chatUpdates: Flow<Unit> = DatabaseProvider.getDatabase(context).chatDao().getAllChats().map { }

    private fun getToken(): String? =
        context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).getString("jwt_token", null)

    suspend fun getMyChats(): Result<List<ChatDto>> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: throw Exception("Нет токена")
            val response = RetrofitClient.api.getMyChats("Bearer $token")
            // A successful reply with no body counts as an empty list.
            if (response.isSuccessful) Result.success(response.body() ?: emptyList())
            else Result.failure(Exception("Ошибка загрузки чатов: ${response.code()}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteChat(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: throw Exception("Нет токена")
            val response = RetrofitClient.api.deleteChat("Bearer $token", chatId)
            // After a refused delete the local row stays, and the failure carries no server
            // message.
            if (!response.isSuccessful) return@withContext Result.failure(Exception("Сбой удаления чата"))
            // The server confirmed: the local row goes too, or the list would bring the chat back.
            DatabaseProvider.getDatabase(context).chatDao().deleteChat(chatId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
