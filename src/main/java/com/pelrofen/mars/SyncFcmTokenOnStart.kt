/*
 * For an authorized user with a saved JWT, starts the connection service with that token. It then
 * uploads the Firebase push token if it differs from the stored one or was never confirmed. The
 * fcm_token_synced flag is cleared before each upload and set only on a successful response, so a
 * failed upload is retried on a later call.
 */
package com.pelrofen.mars

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.State
import com.google.firebase.messaging.FirebaseMessaging
import com.pelrofen.mars.data.api.FcmTokenRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.service.MarsConnectionService
import com.pelrofen.mars.ui.auth.AuthUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun syncFcmTokenOnStart(prefs: SharedPreferences, context: Context, authSt: State<AuthUiState>) {
        if (!authSt.value.isAuthorized) return
        val jwtToken = prefs.getString("jwt_token", null) ?: return
        
        // Запускаем сервис
        val serviceIntent = Intent(context, MarsConnectionService::class.java).apply {
            putExtra("TOKEN", jwtToken)
        }
        context.startService(serviceIntent)

        // The listener runs asynchronously after this function returns; if fetching the token
        // fails, the sync is skipped.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask ->
            if (!tokenTask.isSuccessful) return@addOnCompleteListener

            val newToken: String? = tokenTask.result
            val savedToken = prefs.getString("fcm_token", "")
            val isSynced = prefs.getBoolean("fcm_token_synced", false)

            // Если токена нет на сервере или он изменился - обновляем его
            if (newToken != savedToken || !isSynced) {
                prefs.edit().putString("fcm_token", newToken).putBoolean("fcm_token_synced", false).apply()
                // The scope is not tied to any lifecycle, and network errors are swallowed, which
                // leaves the flag false.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response = RetrofitClient.api.updateFcmToken(
                                "Bearer $jwtToken", FcmTokenRequest(newToken!!)
                        )
                        if (response.isSuccessful) {
                            prefs.edit().putBoolean("fcm_token_synced", true).apply()
                        }
                    } catch (_: Exception) { }
                }
            }
        }
    }
