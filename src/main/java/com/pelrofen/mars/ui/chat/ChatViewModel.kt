/*
 * Holds the state of one open private chat: the message list, the partner's online, last-seen and
 * typing state, all exposed as StateFlows. initChat picks a chat id (a cached real id or an
 * "offline_" placeholder) and observes that id in the local database. It then asks the server for
 * the real id and switches observation if the id differs. sendMessage stores each message locally
 * as PENDING and then calls syncOfflineQueue, which sends the queue in order under a mutex and,
 * once a real id exists, moves placeholder-chat messages into it. syncHistory reconciles the local
 * table with the server list. Voice uploads insert a placeholder row and then send an ordinary
 * message that carries the uploaded URL.
 */
package com.pelrofen.mars.ui.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.mars.MarsAppState
import com.pelrofen.mars.data.api.ChatDto
import com.pelrofen.mars.data.api.MarsWebSocketClient
import com.pelrofen.mars.data.api.ReactionRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.mapper.toEntity
import com.pelrofen.mars.data.repository.ChatRepository
import com.pelrofen.mars.data.repository.PrivateChatRepository
import com.pelrofen.mars.util.MarsAudioRecorder
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Scoped to the Application so that preferences, the database and the recorder can be built
 * without an Activity.
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The backing flows are internal rather than private, so helpers that receive this view model,
     * such as the collectors created in init, can reach them. The UI reads only the read-only
     * views.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    internal val _isOnline = MutableStateFlow<Boolean>(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * This default text stays until something updates the flow.
     */
    internal val _lastSeen = MutableStateFlow<String>("был(а) недавно")
    val lastSeen: StateFlow<String> = _lastSeen.asStateFlow()

    internal val _isTyping = MutableStateFlow<Boolean>(false)
    val isTyping: StateFlow<Boolean> = _isTyping.asStateFlow()

    internal val _typingStatusText = MutableStateFlow<String>("")
    val typingStatusText: StateFlow<String> = _typingStatusText.asStateFlow()

    internal val privateChatRepo = PrivateChatRepository(app)
    /**
     * Keys used here are "cached_chat_id_<partner>", "my_user_id", "jwt_token" and
     * "chat_list_cache".
     */
    internal val prefs = app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
    internal val messageDao = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(app).messageDao()
    private val audioRecorder = MarsAudioRecorder(app)

    /**
     * Stays null until a server chat id is known from the cache or the server. While it is null,
     * new messages are written under "offline_<partner>".
     */
    private var actualChatId: String? = null
    /**
     * Partner user id of the open chat, or null when none is open. initChat compares against it to
     * skip re-initialising the same partner.
     */
    internal var currentRcvr: String? = null
    private var currentObservingJob: Job? = null
    private var syncJob: Job? = null
    private var myTypingJob: Job? = null

    // Мьютекс для защиты от одновременного запуска синхронизации очереди
    private val syncMutex = Mutex()

    /**
     * Both collectors run for the whole life of the view model, independent of which chat is open.
     */
    init {
        // Слушатель событий WebSocket
        viewModelScope.launch(Dispatchers.Default) {
            MarsWebSocketClient.incomingEvents.collect(ChatEventCollector(this@ChatViewModel, this))
        }

        // МГНОВЕННАЯ НОТИФИКАЦИЯ О ВОССТАНОВЛЕНИИ СЕТИ
        viewModelScope.launch(Dispatchers.Default) {
            MarsAppState.networkRestoredSignal.collect(OfflineQueueCollector(this@ChatViewModel))
        }
    }

    fun getActualChatId(): String? = actualChatId

    fun setActualChatId(actualChatId: String?) {
        this.actualChatId = actualChatId
    }

    /**
     * Resetting currentRcvr lets a later initChat for the same partner run again instead of
     * returning early. The typing flows are not reset here.
     */
    fun clearActiveChat() {
        currentRcvr = null
        actualChatId = null
        _isOnline.value = false
        currentObservingJob?.cancel()
        syncJob?.cancel()
        audioRecorder.stopRecording() // Безопасная остановка аудио при выходе
    }

    fun initChat(rcvr: String) {
        // A repeat call for the already-open partner does nothing, so observers and network
        // requests are not duplicated.
        if (currentRcvr == rcvr) return
        currentRcvr = rcvr

        // Пытаемся мгновенно подхватить настоящий chatId из памяти телефона
        val cachedRealId = prefs.getString("cached_chat_id_$rcvr", null)
        // Example: partner "u42" with no cached id gives initialLookupId "offline_u42". Messages
        // sent before the server answers are stored there.
        actualChatId = cachedRealId
        val initialLookupId = actualChatId ?: "offline_$rcvr"

        startObservingLocalDb(initialLookupId)
        startOfflineQueueSync()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val realChatId = privateChatRepo.createPrivateChat(rcvr)

                // A blank server id keeps the current cached or offline id. Observation restarts
                // only when a different, non-blank id arrives.
                if (realChatId != getActualChatId() && realChatId.isNotBlank()) {
                    setActualChatId(realChatId)
                    prefs.edit().putString("cached_chat_id_$rcvr", realChatId).apply()
                    startObservingLocalDb(realChatId)
                }

                // Помечаем локальные входящие непрочитанные сообщения как прочитанные
                val currentMessages = messageDao.getMessagesByChatId(realChatId).firstOrNull() ?: emptyList()
                // Only the partner's own messages are marked READ, never the user's.
                val unreadIncoming = currentMessages.filter { it.senderId == rcvr && it.status != "READ" }

                for (msg in unreadIncoming) {
                    messageDao.updateMessageStatus(msg.id, "READ")
                }

                MarsAppState.refreshSignal.tryEmit(Unit)

                // Runs in a child coroutine, so the history sync below starts without waiting for
                // it.
                launch {
                    markChatReadJob(this@ChatViewModel, realChatId)
                }

                // syncHistory reads actualChatId when it runs, so it uses the id that may have
                // just been set above.
                syncHistory()

            } catch (e: Exception) {
                // Any failure, including in createPrivateChat, skips read marking and history
                // sync. The local observer keeps the initial id.
                Log.e("MarsChat", "Сеть недоступна")
            }
        }

        // The status check starts alongside the chat-id request and does not depend on its result.
        viewModelScope.launch(Dispatchers.IO) { checkStatusJob(rcvr) }

        // Shared URIs are copied and cleared before uploading, so a later initChat does not upload
        // them a second time.
        val incomingUris = MarsAppState.pendingSharedUris
        if (incomingUris.isNotEmpty()) {
            val urisCopy = incomingUris.toList()
            MarsAppState.pendingSharedUris = emptyList()
            viewModelScope.launch { uploadUrisAfterDelay(urisCopy) }
        }
    }

    /**
     * The sync is launched directly and the coroutine is not stored in syncJob.
     */
    private fun startOfflineQueueSync() {
        syncJob?.cancel()
        viewModelScope.launch(Dispatchers.IO) {
            syncOfflineQueue()
        }
    }

    /**
     * Only one observer exists at a time. Cancelling the previous one keeps two chat ids from both
     * feeding the message list.
     */
    private fun startObservingLocalDb(chatId: String) {
        currentObservingJob?.cancel()
        currentObservingJob = viewModelScope.launch(Dispatchers.IO) {
            messageDao.getMessagesByChatId(chatId).collect(LocalMessagesCollector(this@ChatViewModel))
        }
    }

    /**
     * Returns the launched Job. Example: the server has A and B; locally there are A, B, C
     * (PENDING) and D (SENT). D is deleted, C is untouched, and A and B are rewritten keeping
     * their local reaction and READ state.
     */
    internal fun syncHistory() = viewModelScope.launch(Dispatchers.IO) {
        val id = getActualChatId() ?: return@launch
        val result = privateChatRepo.getMessages(id)
        result.onSuccess { serverMessages ->
            val serverIds = serverMessages.map { it.id }.toSet()
            // This snapshot is taken before deletions, so the reaction map also covers rows that
            // are about to be removed.
            val localMessages = messageDao.getMessagesByChatId(id).firstOrNull() ?: emptyList()
            // Не трогаем сообщения в очереди на отправку (они ещё не попали на сервер)
            val pendingIds = localMessages.filter { it.status == "PENDING" }.map { it.id }.toSet()
            // Сохраняем локальные реакции, чтобы они не сбрасывались при sync
            val localReactions = localMessages.associate { it.id to it.reaction }

            // Удаляем из локальной БД то, чего больше нет на сервере
            val staleLocalIds = localMessages.filter { it.id !in serverIds && it.id !in pendingIds }.map { it.id }
            for (staleId in staleLocalIds) {
                messageDao.deleteMessageById(staleId)
            }

            // Локально прочитанные сообщения остаются прочитанными после sync
            val readIds = messageDao.getMessagesByStatus("READ").map { it.id }.toSet()

            val messagesToInsert = serverMessages.filter { it.id !in pendingIds }.map { serverMsg ->
                var entity = serverMsg.toEntity(id)
                if (entity.id in readIds) {
                    entity = entity.copy(status = "READ")
                }
                val localReaction = localReactions[entity.id]
                // A null local reaction does not override, so after a reaction is cleared locally
                // the server's value is written back.
                if (localReaction != null) {
                    entity = entity.copy(reaction = localReaction)
                }
                entity
            }
            messageDao.insertMessages(messagesToInsert)
        }
    }

    // Последовательная отправка очереди с полным обрывом при сбое
    internal suspend fun syncOfflineQueue() {
        syncMutex.withLock {
            // A return inside withLock leaves the whole function and releases the lock.
            val currentPartnerId = currentRcvr ?: return

            // A chat that began offline is promoted to the real chat here, before anything is
            // sent.
            if (actualChatId == null) {
                try {
                    val realId = privateChatRepo.createPrivateChat(currentPartnerId)
                    // Blank ids and ids starting with "offline_" are rejected, so actualChatId
                    // never becomes a placeholder.
                    if (!realId.isBlank() && !realId.startsWith("offline_")) {
                        actualChatId = realId
                        prefs.edit().putString("cached_chat_id_$currentPartnerId", realId).apply()

                        // Переносим сообщения оффлайн-чата в настоящий чат
                        val offlineMessages = messageDao.getMessagesByChatId("offline_$currentPartnerId").firstOrNull()
                        // Each message keeps its id and is re-inserted under the real chat id. The
                        // delete comes first so the old row does not remain alongside the new one.
                        offlineMessages?.forEach { msg ->
                            messageDao.deleteMessageById(msg.id)
                            messageDao.insertMessage(msg.copy(chatId = realId))
                        }
                        startObservingLocalDb(realId)
                    }
                } catch (e: Exception) {
                    // On failure the messages stay PENDING under the offline id for the next call.
                    return
                }
            }

            val currentRealId = actualChatId ?: return

            // Повторяем, пока в очереди есть PENDING и отправка проходит успешно
            var keepSyncing = true
            // The outer loop re-reads the table, so messages inserted while sending are picked up
            // in the next round. It ends when nothing is PENDING or a send fails.
            while (keepSyncing) {
                val currentMsgs = messageDao.getMessagesByChatId(currentRealId).firstOrNull() ?: emptyList()
                val pending = currentMsgs.filter { it.status == "PENDING" }
                if (pending.isEmpty()) break

                // Отправляем строго ПОСЛЕДОВАТЕЛЬНО
                for (msg in pending) {
                    try {
                        // clientId falls back to the row id. sendMessage sets both to the same
                        // UUID.
                        val result = privateChatRepo.sendMessage(
                            chatId = currentRealId,
                            text = msg.content,
                            clientId = msg.clientId ?: msg.id,
                            senderId = msg.senderId,
                            receiverId = currentPartnerId,
                            type = msg.type,
                            mediaUrl = msg.mediaUrl,
                            duration = msg.duration
                        )
                        // A failed Result stops the whole queue. This message and all later ones
                        // stay PENDING, so the sending order is kept.
                        if (!result.isSuccess) {
                            keepSyncing = false
                            break
                        }
                        // The row keeps its temporary id; only the status and sync flag change.
                        messageDao.insertMessage(msg.copy(status = "SENT", isSynced = true))
                    } catch (e: Exception) {
                        // При сбое сети не продолжаем отправку оставшихся сообщений
                        keepSyncing = false
                        break
                    }
                }
            }
        }
    }

    fun sendMessage(
        text: String,
        replyToId: String? = null,
        replyToText: String? = null,
        type: String = "TEXT",
        mediaUrl: String? = null,
        duration: Int? = null
    ) {
        // A message needs either non-blank text or a media URL.
        if (text.isBlank() && mediaUrl == null) return

        val temporaryMsgId = UUID.randomUUID().toString()

        // Текст цитаты: медиа-вложения заменяются короткой подписью
        val formattedReplyMsg = if (replyToText != null) {
            // If the quoted text has its own reply block, only the part after it is quoted.
            // Example: "§§§REPLY§§§hi§§§ENDREPLY§§§ok" becomes "ok". Without the marker,
            // substringAfter returns the whole string.
            val onlyOriginalTxt = replyToText.substringAfter("§§§ENDREPLY§§§").trim()
            // Markers are checked in this order and the first match wins.
            when {
                onlyOriginalTxt.contains("§§§MEDIA:VOICE") -> "🎤 Голосовое сообщение"
                onlyOriginalTxt.contains("§§§MEDIA:IMAGE") -> "📷 Фотография"
                onlyOriginalTxt.contains("§§§MEDIA:VIDEO") -> "🎥 Видео"
                onlyOriginalTxt.contains("§§§MEDIA:AUDIO") -> "🎵 Аудио"
                onlyOriginalTxt.contains("§§§MEDIA:FILE") -> "📁 Файл"
                else -> onlyOriginalTxt
            }
        } else null

        // Wire format is §§§REPLY§§§ followed by the quote, then §§§ENDREPLY§§§, then the trimmed
        // text.
        val finalSendText = if (formattedReplyMsg != null) {
            "§§§REPLY§§§$formattedReplyMsg§§§ENDREPLY§§§${text.trim()}"
        } else text.trim()

        viewModelScope.launch(Dispatchers.IO) {
            // The chat id is resolved when the coroutine runs. If there is neither a real id nor a
            // partner, the message is dropped.
            val targetChatId = getActualChatId() ?: currentRcvr?.let { "offline_$it" } ?: return@launch
            // Falls back to "me" when no user id is stored.
            val savedMyId = prefs.getString("my_user_id", "me") ?: "me"

            val pendingEntity = MessageEntity(
                id = temporaryMsgId,
                chatId = targetChatId,
                senderId = savedMyId,
                content = finalSendText,
                timestamp = System.currentTimeMillis(),
                clientId = temporaryMsgId,
                status = "PENDING",
                isSynced = false,
                replyToId = replyToId,
                replyToText = formattedReplyMsg,
                type = type,
                mediaUrl = mediaUrl,
                duration = duration
            )
            messageDao.insertMessage(pendingEntity)
            // Runs in the same coroutine, so the insert has finished before the queue is read.
            syncOfflineQueue()
        }
    }

    fun setReaction(messageId: String, reaction: String?) {
        // Without a chat id nothing happens, not even the local update.
        val currentChatId = actualChatId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Сначала ВСЕГДА пишем локально — реакция гарантированно появляется в UI
            messageDao.updateReaction(messageId, reaction)

            // Оффлайн-чаты не отправляют сетевой запрос
            if (currentChatId.startsWith("offline_")) return@launch

            try {
                val myToken = prefs.getString("jwt_token", null) ?: return@launch
                // A blank reaction is sent as null, while the local row stores the value exactly
                // as given.
                val reactionVal = if (reaction.isNullOrBlank()) null else reaction
                RetrofitClient.api.sendReaction(
                    "Bearer $myToken",
                    ReactionRequest(messageId, reactionVal)
                )
            } catch (e: Exception) {
                // Тихо игнорируем — реакция уже сохранена локально
            }
        }
    }

    /**
     * Sends a start event, then schedules a stop after 3000 ms. Each call cancels the previous
     * timer, so repeated calls keep the indicator on until 3 s after the last one. The actionType
     * values used here are "typing", "recording" and "uploading".
     */
    fun notifyTyping(actionType: String = "typing") {
        // If the id is still null this check passes, but the coroutine below sends nothing.
        if (actualChatId?.startsWith("offline_") == true) return

        viewModelScope.launch(Dispatchers.IO) {
            val activeId = getActualChatId() ?: return@launch
            val payload = org.json.JSONObject().apply {
                put("type", "TYPING")
                put("chatId", activeId)
                put("isTyping", true)
                put("actionType", actionType)
            }
            MarsWebSocketClient.sendText(payload.toString())
        }

        myTypingJob?.cancel()
        myTypingJob = viewModelScope.launch(Dispatchers.IO) {
            delay(3000)
            notifyTypingStopped()
        }
    }

    internal fun notifyTypingStopped() {
        if (actualChatId?.startsWith("offline_") == true) return
        viewModelScope.launch(Dispatchers.IO) {
            val activeId = getActualChatId() ?: return@launch
            val payload = org.json.JSONObject().apply {
                put("type", "TYPING")
                put("chatId", activeId)
                put("isTyping", false)
            }
            MarsWebSocketClient.sendText(payload.toString())
        }
    }

    fun startRecording() {
        audioRecorder.startRecording()
        viewModelScope.launch {
            notifyTyping(actionType = "recording")
        }
    }

    fun stopRecording(durationSec: Int) {
        // The file reference is taken before stopRecording is called. Only an existing file is
        // uploaded.
        val recordedFile = audioRecorder.getAudioFile()
        audioRecorder.stopRecording()
        notifyTypingStopped()
        if (recordedFile != null && recordedFile.exists()) {
            uploadVoiceMessage(recordedFile, durationSec)
        }
    }

    fun cancelRecording() {
        audioRecorder.cancelRecording()
        notifyTypingStopped()
    }

    /**
     * The chat id and sender are captured before the coroutine starts, so switching chats
     * mid-upload does not change where the placeholder goes.
     */
    private fun uploadVoiceMessage(file: File, durationSec: Int) {
        val tempId = UUID.randomUUID().toString()
        val partner = currentRcvr ?: return
        val myUserId = prefs.getString("my_user_id", "me") ?: "me"
        val activeId = actualChatId ?: "offline_$partner"

        viewModelScope.launch(Dispatchers.IO) {
            uploadVoiceMessage(tempId, activeId, myUserId, file, durationSec)
        }
    }

    /**
     * The placeholder row (status UPLOADING) is shown during the upload. On success it is replaced
     * by a sendMessage call whose text is "§§§MEDIA:VOICE:<seconds>§§§<url>", for example
     * "§§§MEDIA:VOICE:7§§§<url>" for 7 s. sendMessage resolves the chat id again at that point.
     */
    private fun uploadVoiceMessage(tempId: String, targetChatId: String, mySenderId: String, file: File, durationSec: Int) {
        viewModelScope.launch {
            // Placeholder message shown while the voice file is uploading
            val tempMsg = MessageEntity(
                id = tempId,
                chatId = targetChatId,
                senderId = mySenderId,
                content = "🎤 Отправка войса...",
                timestamp = System.currentTimeMillis(),
                status = "UPLOADING",
                type = "VOICE",
                localMediaPath = file.absolutePath,
                duration = durationSec
            )
            messageDao.insertMessage(tempMsg)

            try {
                // The recording is uploaded as the multipart form field "file" with media type
                // audio/mp4.
                val requestFile = file.asRequestBody("audio/mp4".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

                // With no stored token the placeholder is marked failed and the coroutine ends
                // here. The finally block still deletes the file.
                val token = prefs.getString("jwt_token", null)
                    ?: return@launch messageDao.insertMessage(tempMsg.copy(content = "❌ Ошибка сервера", status = "FAILED"))
                val authHeader = "Bearer $token"
                val response = RetrofitClient.api.uploadMedia(authHeader, body)

                // The placeholder is replaced either by the sent message or by a failed copy
                messageDao.deleteMessageById(tempId)

                if (response.isSuccessful && response.body() != null) {
                    sendMessage(
                        "§§§MEDIA:VOICE:$durationSec§§§${response.body()!!.url}",
                        type = "VOICE",
                        mediaUrl = response.body()!!.url,
                        duration = durationSec
                    )
                } else {
                    // The failed copy reuses tempId, so it takes the placeholder's place in the
                    // list.
                    messageDao.insertMessage(tempMsg.copy(content = "❌ Ошибка сервера", status = "FAILED"))
                }
            } catch (e: Exception) {
                // The delete is repeated here because the exception may occur before the earlier
                // delete runs.
                messageDao.deleteMessageById(tempId)
                messageDao.insertMessage(tempMsg.copy(content = "❌ Сбой сети", status = "FAILED"))
            } finally {
                // Удаляем временный кэш
                try { file.delete() } catch (e: Exception) {}
            }
        }
    }

    fun deleteMessages(ids: Set<String>) {
        // An empty selection launches nothing.
        if (ids.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            deleteMessagesJob(ids, this@ChatViewModel)
        }
    }

    /**
     * The reply prefix is rebuilt from the message's current quote, so editing keeps the quote.
     * Server errors are ignored, and syncHistory then reloads whatever the server holds.
     */
    fun editMessage(id: String, text: String) {
        if (text.isBlank()) return
        val currentMsg = _messages.value.firstOrNull { it.id == id }
        val parentReply = currentMsg?.replyMsg

        val finalSendText = if (parentReply != null) {
            "§§§REPLY§§§$parentReply§§§ENDREPLY§§§${text.trim()}"
        } else text.trim()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                privateChatRepo.editMessage(id, finalSendText)
            } catch (e: Exception) {}
            syncHistory()
        }
    }

    /**
     * Uses the cached chat-list JSON. If it is empty or fails to parse, the list is fetched from
     * the server, and a server failure gives an empty list.
     */
    suspend fun loadForwardTargets(): List<ForwardProfileDto> {
        return withContext(Dispatchers.IO) {
            val cached = try {
                Json { ignoreUnknownKeys = true }.decodeFromString(ListSerializer(ChatDto.serializer()), prefs.getString("chat_list_cache", "[]") ?: "[]")
            } catch (e: Exception) { emptyList() }
            val chats = cached.ifEmpty { ChatRepository(getApplication<Application>()).getMyChats().getOrDefault(emptyList()) }
            // The partner id is preferred as the target id, with the chat id as fallback; a
            // missing name becomes "Собеседник".
            chats.map { ForwardProfileDto(validId = it.partnerId ?: it.id, validName = it.partnerName ?: "Собеседник", avatarUrl = it.partnerAvatar) }
        }
    }

    fun forwardMessages(selectedIds: Set<String>, targetUserId: String) {
        val msgsToForward = _messages.value.filter { selectedIds.contains(it.id) }
        // Forwarding to the open partner goes through sendMessage, so the copies are queued
        // locally and appear in this chat.
        if (targetUserId == currentRcvr) {
            for (msg in msgsToForward.reversed()) {
                sendMessage("Переслано:\n${msg.text}")
            }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val targetChatId = privateChatRepo.createPrivateChat(targetUserId)
                val myId = prefs.getString("my_user_id", "me") ?: "me"
                for (msg in msgsToForward.reversed()) {
                    // Other targets are sent directly without local rows, and one exception stops
                    // the remaining forwards.
                    privateChatRepo.sendMessage(targetChatId, "Переслано:\n${msg.text}", UUID.randomUUID().toString(), myId, targetUserId)
                }
            } catch (e: Exception) {
                Log.e("MarsChat", "Сбой пересылки: ${e.message}")
            }
        }
    }

    /**
     * Captures the chat id and sender before launching, shows the "uploading" indicator, and hands
     * the URI to stageAndEnqueueUpload.
     */
    fun uploadFile(uri: Uri, context: Context) {
        val tempId = UUID.randomUUID().toString()
        val partner = currentRcvr ?: return
        val myUserId = prefs.getString("my_user_id", "me") ?: "me"
        val activeId = actualChatId ?: "offline_$partner"
        notifyTyping(actionType = "uploading")
        viewModelScope.launch(Dispatchers.IO) {
            stageAndEnqueueUpload(tempId, activeId, myUserId, context, uri, partner)
        }
    }
}
