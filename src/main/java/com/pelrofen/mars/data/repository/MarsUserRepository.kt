/*
 * Looks up users by normalized phone numbers and uploads an avatar image through the Retrofit API,
 * both on the IO dispatcher. Each call reads a JWT from the "mars_cache" shared preferences and
 * sends it as a Bearer header; without a token, the call logs and returns an empty list or null.
 * Phone lookups are split into requests of up to 200 numbers that run concurrently, and a failed
 * request adds no users instead of failing the whole lookup.
 */
package com.pelrofen.mars.data.repository

import android.content.Context
import android.util.Log
import com.pelrofen.mars.data.api.FindUsersRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.model.MarsUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class MarsUserRepository(private val context: Context) {

    private val api = RetrofitClient.api

    // Вспомогательная функция для получения токена
    private fun getToken(): String? {
        // The token is read again on every call, so a token saved later is used without creating a
        // new repository.
        val prefs = context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
        return prefs.getString("jwt_token", null)
    }

    suspend fun findUsersByPhones(normalizedPhones: List<String>): List<MarsUser> = withContext(Dispatchers.IO) {
        if (normalizedPhones.isEmpty()) return@withContext emptyList()

        val token = getToken() ?: run {
            Log.e("MarsUserRepository", "Нет токена авторизации!")
            return@withContext emptyList()
        }

        val chunkSize = 200
        // Example: 450 phones give chunks of 200, 200 and 50, which means three requests.
        val chunks = normalizedPhones.chunked(chunkSize)

        // All requests start at once inside the withContext scope; awaitAll keeps the chunk order,
        // so the flattened list follows the input order chunk by chunk.
        val deferredResults = chunks.map { chunk ->
            async {
                try {
                    // Передаем токен в заголовке Bearer
                    val response = api.findUsersByPhones("Bearer $token", FindUsersRequest(chunk))
                    if (response.isSuccessful && response.body() != null) {
                        // The phone falls back from phone to phoneNormalized to an empty string,
                        // and a missing display name becomes "Без имени".
                        response.body()!!.map { dto ->
                            MarsUser(
                                id = dto.id,
                                phoneNormalized = dto.phone ?: dto.phoneNormalized ?: "",
                                name = dto.displayName ?: "Без имени",
                                avatarUrl = dto.avatarUrl
                            )
                        }
                    } else {
                        emptyList()
                    }
                } catch (e: Exception) {
                    // Only this chunk yields an empty list; the other chunks' results are still
                    // returned.
                    Log.e("MarsUserRepository", "Ошибка радара: ${e.message}")
                    emptyList()
                }
            }
        }

        deferredResults.awaitAll().flatten()
    }

    suspend fun uploadAvatar(imageBytes: ByteArray): String? = withContext(Dispatchers.IO) {
        val token = getToken() ?: run {
            Log.e("MarsUserRepository", "Нет токена авторизации!")
            return@withContext null
        }

        try {
            val requestFile = imageBytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
            // The form part is named "file" with filename avatar.jpg, and the bytes are labelled
            // image/jpeg whatever their real format.
            val body = MultipartBody.Part.createFormData("file", "avatar.jpg", requestFile)

            // Передаем токен в заголовке Bearer
            val response = api.uploadAvatar("Bearer $token", body)
            if (response.isSuccessful && response.body() != null) {
                // A failed status or empty body returns null after the status code is logged.
                response.body()!!.url
            } else {
                Log.e("MarsUserRepository", "Ошибка сервера: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            Log.e("MarsUserRepository", "Ошибка загрузки фото: ${e.message}")
            null
        }
    }
}
