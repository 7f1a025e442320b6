package com.pelrofen.mars.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.local.entity.MessageEntity
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ChatViewModel : ViewModel() {
    private fun uploadVoiceMessage(tempId: String, targetChatId: String, mySenderId: String, file: File, durationSec: Int) {
        viewModelScope.launch {
            // Placeholder message shown while the voice file is uploading
            val tempMsg = MessageEntity(
                id = tempId,
                chatId = targetChatId,
                senderId = mySenderId,
                text = "🎤 Отправка войса...",
                timestamp = System.currentTimeMillis(),
                status = "UPLOADING",
                messageType = "VOICE",
                audioUrl = file.absolutePath,
                duration = durationSec
            )
            // This is inserted before the upload starts so the chat shows the message at once.
            messageDao.insertMessage(tempMsg)

            try {
                val requestFile = file.asRequestBody("audio/mp4".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

                // With no stored token the coroutine ends here. The finally block still deletes
                // the file, and the placeholder stays as inserted.
                val token = prefs.getString("jwt_token", null) ?: return@launch
                val authHeader = "Bearer $token"
                val response = RetrofitClient.api.uploadMedia(authHeader, body)

                // The placeholder is replaced either by the sent message or by a failed copy
                messageDao.deleteMessageById(tempId)

                if (response.isSuccessful && response.body() != null) {
                    // For durationSec = 7 the text is "§§§MEDIA:VOICE:7§§§" followed by the
                    // returned url.
                    sendMessage(
                        "§§§MEDIA:VOICE:$durationSec§§§${response.body()!!.url}",
                        messageType = "VOICE",
                        mediaUrl = response.body()!!.url,
                        duration = durationSec
                    )
                } else {
                    messageDao.insertMessage(tempMsg.copy(text = "❌ Ошибка сервера", status = "FAILED"))
                }
            } catch (e: Exception) {
                // The exception can be thrown before the delete above runs, so the placeholder is
                // removed here too. The failed copy that replaces it keeps the same tempId.
                messageDao.deleteMessageById(tempId)
                messageDao.insertMessage(tempMsg.copy(text = "❌ Сбой сети", status = "FAILED"))
            } finally {
                // Удаляем временный кэш
                try { file.delete() } catch (e: Exception) {}
            }
        }
    }

}
