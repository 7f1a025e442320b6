/*
 * Wraps the sign-in endpoints into Result values and manages the session kept in the "mars_cache"
 * preferences. Each call goes through call(), which turns a refused response into a failure
 * carrying the server's message. signOut removes the session keys and per-chat cache entries, and
 * deleteAccount signs out only once the server confirms.
 */
package com.pelrofen.mars.data.repository

import android.content.Context
import com.pelrofen.mars.data.api.BaseResponse
import com.pelrofen.mars.data.api.PhoneRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.api.VerifyPhraseRequest
import com.pelrofen.mars.data.api.VerifyRequest
import com.pelrofen.mars.data.api.VerifyResponse
import org.json.JSONObject
import retrofit2.Response

/** Sign-in calls; a refused call fails with the server's own message. */
class AuthRepository {

    /**
     * A getter, so each call uses the service for the server address current at that moment.
     */
    private val api get() = RetrofitClient.api

    suspend fun requestAuthCode(phone: String): Result<BaseResponse> = call { api.requestAuthCode(PhoneRequest(phone)) }

    suspend fun verifyAuthCode(phone: String, code: String): Result<VerifyResponse> = call { api.verifyAuthCode(VerifyRequest(phone, code)) }

    suspend fun verifyAuthPhrase(phone: String, phrase: String): Result<VerifyResponse> =
        call { api.verifyAuthPhrase(VerifyPhraseRequest(phone, phrase)) }

    /** Forgets the session and the signed-in user's cached data. */
    fun signOut(context: Context) {
        val prefs = context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Keys outside SESSION_KEYS that do not start with cached_chat_id_ are left in place.
        prefs.all.keys.filter { it in SESSION_KEYS || it.startsWith("cached_chat_id_") }.forEach { editor.remove(it) }
        editor.apply()
    }

    suspend fun deleteAccount(context: Context): Boolean {
        // Without a stored token it returns false and sends no request.
        val token = context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).getString("jwt_token", null) ?: return false
        return try {
            val ok = api.deleteAccount("Bearer $token").isSuccessful
            if (ok) signOut(context)
            ok
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun <T> call(request: suspend () -> Response<T>): Result<T> = try {
        val response = request()
        val body = response.body()
        if (response.isSuccessful && body != null) {
            Result.success(body)
        } else {
            // optString gives "" for a missing key, and a non-JSON body makes runCatching yield
            // null; both fall back to the code, e.g. "Ошибка сервера: 500". A success with an
            // empty body also lands here, with its 2xx code.
            val message = response.errorBody()?.string()?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }
            Result.failure(Exception(message?.ifBlank { null } ?: "Ошибка сервера: ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    private companion object {
        val SESSION_KEYS = setOf(
            "jwt_token", "is_logged_in", "my_user_id", "name", "avatar", "phone", "bio", "phone_visibility",
            "chat_list_cache", "fcm_token_synced"
        )
    }
}
