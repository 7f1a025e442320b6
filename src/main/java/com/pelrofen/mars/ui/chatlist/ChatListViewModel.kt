/*
 * Builds and maintains the chat list screen state by merging a cached server list, a fresh server
 * list and locally stored chats and messages. forceRefresh first publishes the list decoded from
 * SharedPreferences, then fetches from the repository, rewrites the cache and publishes again;
 * both passes go through processChatDtos. Repository updates, socket events and the app refresh
 * signal all go through scheduleRefresh, which debounces them into one refresh. Socket typing
 * events separately keep a per-chat flag map in the state, and chat activity events remove that
 * chat's entry.
 */
package com.pelrofen.mars.ui.chatlist

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.mars.MarsAppState
import com.pelrofen.mars.data.api.ChatDto
import com.pelrofen.mars.data.api.MarsWebSocketClient
import com.pelrofen.mars.data.repository.ChatRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ChatListViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Starts in the loading state because init immediately runs a refresh with the loader on.
     */
    private val _uiState = MutableStateFlow(ChatListScreenState(isLoading = true))
    val uiState = _uiState.asStateFlow()
    private val repository = ChatRepository(app)
    private val messageDao = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(app).messageDao()

    /**
     * This preferences file holds both the serialized chat list under "chat_list_cache" and
     * "my_user_id", which processChatDtos reads.
     */
    private val prefs = app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets JSON fields that ChatDto lacks be skipped, and encodeDefaults writes
     * default-valued fields so a cached list decodes back the same.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }

    /**
     * refreshJob is the pending debounced refresh and loadJob the running load; each is cancelled
     * before it is replaced.
     */
    private var refreshJob: kotlinx.coroutines.Job? = null
    private var loadJob: kotlinx.coroutines.Job? = null

    /**
     * This scope is separate from viewModelScope, so deletions launched here are not cancelled
     * when the ViewModel is cleared.
     */
    private val appScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + Dispatchers.IO)

    init {
        forceRefresh(showLoader = true)
        viewModelScope.launch {
            repository.chatUpdates.collect {
                scheduleRefresh()
            }
        }
        viewModelScope.launch {
            MarsWebSocketClient.incomingEvents.collect { packet ->
                try {
                    val json = packet
                    // The event kind is read from "type", falling back to "action" when "type" is
                    // absent.
                    val type = json.optString("type", json.optString("action"))

                    // A typing event stores its boolean under the chat id, so a false value stays
                    // in the map as false and is not removed.
                    if (type == "USER_TYPING") {
                        val chatId = json.optString("chatId")
                        val isTyping = json.optBoolean("isTyping", false)
                        if (chatId.isNotBlank()) {
                            _uiState.update { state ->
                                state.copy(typingChats = state.typingChats + (chatId to isTyping))
                            }
                        }
                    }
                    else if (type == "CHAT_CREATED" || type == "NEW_MESSAGE" || type == "DELETE_MESSAGE" ||
                        type == "EDIT_MESSAGE" || type == "CHAT_READ" || type == "message") {

                        // Any chat activity ends the partner's typing indicator
                        val chatId = json.optString("chatId", json.optString("chat_id"))
                        if (chatId.isNotBlank()) {
                            _uiState.update { state ->
                                state.copy(typingChats = state.typingChats - chatId)
                            }
                        }
                        scheduleRefresh(fromSocket = true)
                    }
                } catch (e: Exception) {
                }
            }
        }
        viewModelScope.launch {
            // This is a third trigger beside repository updates and socket events; it uses the
            // same debounce.
            MarsAppState.refreshSignal.collect {
                scheduleRefresh(fromSocket = true)
            }
        }
    }

    // Debounces bursts of update events into a single refresh
    private fun scheduleRefresh(fromSocket: Boolean = false) {
        // Each new event cancels the waiting job. For example, events at 0, 100 and 200 ms give a
        // single refresh at about 450 ms.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch(Dispatchers.IO) {
            delay(250)
            // forceRefresh only starts its own loadJob in viewModelScope, so this coroutine ends
            // right after the call.
            forceRefresh(showLoader = false, fromSocket = fromSocket)
        }
    }

    // Turns a raw message body (reply/forward/media markers) into a short preview
    private fun cleanText(rawText: String): String {
        var text = rawText

        // The quoted reply block is dropped only when both markers are present, and the text after
        // the end marker is kept.
        if (text.contains("§§§REPLY§§§") && text.contains("§§§ENDREPLY§§§")) {
            text = text.substringAfter("§§§ENDREPLY§§§")
        }
        // The forward prefix is stripped before the media checks, so forwarded media still maps to
        // a media label.
        if (text.startsWith("Переслано:\n")) text = text.substringAfter("Переслано:\n")
        // Only the first matching branch applies. Any other text is returned as it is, with no
        // shortening.
        if (text.startsWith("§§§MEDIA:IMAGE§§§") || text.startsWith("[Фотография]")) text = "📷 Фотография"
        else if (text.startsWith("§§§MEDIA:VIDEO§§§")) text = "🎥 Видео"
        else if (text.startsWith("§§§MEDIA:AUDIO§§§")) text = "🎵 Аудио"
        else if (text.startsWith("§§§MEDIA:FILE§§§") || text.startsWith("[Медиа]")) text = "📎 Файл"
        else if (text.startsWith("§§§MEDIA:VOICE:") || text == "🎤 Отправка войса..." || text == "Голосовое сообщение") text = "🎤 Голосовое сообщение"
        else if (text == "⏳ Загрузка на Марс...") text = "⏳ Загрузка..."

        // Text that is blank after stripping, such as a reply with nothing after its end marker,
        // yields the placeholder.
        return if (text.isBlank()) "Чат создан, напишите первым!" else text
    }

    fun deleteChats(chatIds: Set<String>) {
        if (chatIds.isEmpty()) return

        // Chats leave the UI at once, before any server deletion runs.
        _uiState.update { state ->
            state.copy(chats = state.chats.filter { it.chatId !in chatIds })
        }

        appScope.launch {
            // Each deletion is attempted on its own, so one chat that throws does not stop the
            // rest.
            chatIds.forEach { chatId ->
                try {
                    repository.deleteChat(chatId)
                } catch (e: Exception) {
                }
            }
        }
    }

    // Shows the cached list first, then replaces it with the server's list and updates the cache
    fun forceRefresh(showLoader: Boolean = false, fromSocket: Boolean = false) {
        if (showLoader) _uiState.update { it.copy(isLoading = true) }

        // A newer refresh replaces a running one, so an older server list cannot land after it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {

            // When there is no cache, the default "[]" decodes to an empty list, which still
            // clears isLoading.
            val localJson = prefs.getString("chat_list_cache", "[]")
            try {
                val localChatDtos = jsonParser.decodeFromString(ListSerializer(ChatDto.serializer()), localJson ?: "[]")
                // A decode failure leaves the state untouched and moves on to the network fetch.
                _uiState.update { it.copy(chats = processChatDtos(localChatDtos), isLoading = false) }
            } catch (e: Exception) { }

            val networkResult = repository.getMyChats()
            if (networkResult.isSuccess) {
                val chatDtos = networkResult.getOrThrow()

                try {
                    // The cache is overwritten only after a successful fetch, so the last good
                    // list remains after failed fetches.
                    prefs.edit().putString("chat_list_cache", jsonParser.encodeToString(ListSerializer(ChatDto.serializer()), chatDtos)).apply()
                } catch (e: Exception) { }

                _uiState.update { it.copy(chats = processChatDtos(chatDtos), isLoading = false) }
            }
        }
    }

    private suspend fun processChatDtos(chatDtos: List<ChatDto>): List<ChatUiModel> {
        // Sender ids are compared against this value, which defaults to "me" when no id is stored.
        val myId = prefs.getString("my_user_id", "me") ?: "me"
        val dao = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(getApplication<Application>()).chatDao()
        // firstOrNull takes one snapshot from the DAO flow instead of collecting it.
        val allLocalChats = try { dao.getAllChats().firstOrNull() ?: emptyList() } catch(e: Exception) { emptyList() }
        val serverIds = chatDtos.map { it.id }.toSet()
        // Chats known locally that the server list does not contain
        val missingLocalChats = allLocalChats.filter { it.id !in serverIds }

        val uiModels = mutableListOf<ChatUiModel>()

        for (dto in chatDtos) {
            val actualChatId = dto.id
            // When the server omits partnerId, the chat id stands in as the partner id for unread
            // counting.
            val actualPartnerId = dto.partnerId ?: actualChatId

            val msgs = try {
                messageDao.getMessagesByChatId(actualChatId).firstOrNull() ?: emptyList()
            } catch(e: Exception) { emptyList() }

            // The newest local message by timestamp is preferred over the server's last-message
            // fields. isRead is false when there are no local messages.
            val localLast = msgs.maxByOrNull { it.timestamp }
            val isRead = localLast?.status == "READ"
            // Only the partner's messages count as unread, so the user's own messages never add to
            // the count.
            val unreadCount = msgs.count { it.senderId == actualPartnerId && it.status != "READ" }

            // When there is no local message, the server's isFromMe is used, and a null value
            // means false.
            val isLastMine = if (localLast != null) localLast.senderId == myId else dto.isFromMe ?: false
            val cleanPreview = if (localLast != null) cleanText(localLast.content)
                else if (!dto.lastMessageText.isNullOrBlank()) cleanText(dto.lastMessageText)
                else "Чат создан, напишите первым!"
            // The fallback order is local timestamp, then lastMessageAt parsed as a Long, then
            // now. A non-numeric lastMessageAt therefore takes the current time and sorts that
            // chat to the top.
            val msgTs = localLast?.timestamp ?: dto.lastMessageAt?.toLongOrNull() ?: System.currentTimeMillis()
            // Only the time of day is shown, formatted in the device locale.
            val msgTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msgTs))

            uiModels.add(
                ChatUiModel(
                    chatId = actualChatId,
                    partnerId = actualPartnerId,
                    name = dto.partnerName ?: "Неизвестный марсианин",
                    text = cleanPreview,
                    time = msgTime,
                    avatarUrl = dto.partnerAvatar,
                    unreadCount = unreadCount,
                    isFromMe = isLastMine,
                    isRead = isRead,
                    timestamp = msgTs
                )
            )
        }

        // Chats the server list does not contain are still shown, built only from Room data.
        for (localChat in missingLocalChats) {
            val msgs = try {
                messageDao.getMessagesByChatId(localChat.id).firstOrNull() ?: emptyList()
            } catch(e: Exception) { emptyList() }

            val localLast = msgs.maxByOrNull { it.timestamp }
            val isRead = localLast?.status == "READ"
            // For these chats the chat id itself is treated as the partner's sender id.
            val unreadCount = msgs.count { it.senderId == localChat.id && it.status != "READ" }

            val isLastMine = if (localLast != null) localLast.senderId == myId else localChat.isLastMessageMine
            val cleanPreview = if (localLast != null) cleanText(localLast.content) else cleanText(localChat.lastMessage)
            val msgTs = localLast?.timestamp ?: localChat.timestamp
            val msgTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msgTs))

            uiModels.add(
                ChatUiModel(
                    chatId = localChat.id,
                    partnerId = localChat.id,
                    name = if (localChat.title.isBlank()) "Неизвестный абонент" else localChat.title,
                    text = cleanPreview,
                    time = msgTime,
                    avatarUrl = null, unreadCount = unreadCount, isFromMe = isLastMine, isRead = isRead, timestamp = msgTs
                )
            )
        }

        // Server and local-only chats are sorted together, newest first. For example, a server
        // chat at 1000 comes after a local-only chat at 2000.
        return uiModels.sortedByDescending { it.timestamp }
    }
}
