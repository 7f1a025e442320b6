/*
 * Runs a background Android service that keeps the chat server connection and the local database
 * in step. onCreate registers a network callback and a screen on/off receiver. It then starts
 * three coroutines on one IO scope: a loop that re-sends PENDING messages through the HTTP API, a
 * heartbeat that pings the socket, and a collector that turns incoming socket events into database
 * writes and refresh signals. The token comes from the start intent or from the "mars_cache"
 * preferences. onDestroy cancels the scope and unregisters both listeners, so the loops and
 * listeners live only as long as the service.
 */
package com.pelrofen.mars.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import com.pelrofen.mars.data.api.MarsWebSocketClient
import com.pelrofen.mars.data.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MarsConnectionService : Service() {

    /**
     * SupervisorJob stops one failed child, such as a single message upload, from cancelling the
     * sibling loops. The IO dispatcher suits the blocking database and network calls made here.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Kept as fields so onDestroy can unregister exactly what onCreate registered.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var screenStateReceiver: BroadcastReceiver? = null

    /**
     * Holds the ids of messages whose upload is still running; only the presence of a key matters.
     * The sync loop polls every 1.5 s, but an upload can take longer, so without this set the same
     * PENDING message would be sent again. It is a concurrent map because the loop adds entries
     * while upload coroutines on other IO threads remove them.
     */
    internal val activeTransfers = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    /**
     * Waits 180 s before each round, so the first PING goes out three minutes after onCreate. A
     * round is skipped when no token is stored. If sendText throws, the service reconnects with
     * the stored token.
     */
    private fun startHeartbeatLoop() {
        serviceScope.launch {
            while (isActive) {
                delay(180 * 1000L)
                // 🔥 Читаем токен напрямую
                val token = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
                    .getString("jwt_token", null)

                if (token != null) {
                    try {
                        MarsWebSocketClient.sendText("""{"type":"PING"}""")
                    } catch (e: Exception) {
                        checkAndReconnect(token) // Форсируем коннект, если пинг упал
                    }
                }
            }
        }
    }

    /**
     * Every 1.5 s this reads all PENDING rows and starts one child coroutine per message not
     * already in activeTransfers. The children belong to this loop's coroutine, so cancelling
     * serviceScope stops them too. The outer catch keeps the loop polling when a database read
     * fails.
     */
    private fun startImmortalSyncLoop() {
        serviceScope.launch {
            while (isActive) {
                try {
                    val database = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(applicationContext)
                    val pendingMessages = database.messageDao().getMessagesByStatus("PENDING")

                    if (pendingMessages.isNotEmpty()) {
                        val prefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
                        val token = prefs.getString("jwt_token", null)

                        // Without a stored token the messages stay PENDING and are tried again on
                        // a later poll.
                        if (token != null) {
                            val api = RetrofitClient.api
                            pendingMessages.forEach { msg ->
                                // 🔥 Если сообщение уже в процессе отправки, ИГНОРИРУЕМ
                                if (activeTransfers.containsKey(msg.id)) return@forEach
                                // The id is marked before the launch, so a poll that arrives while
                                // the upload is still running skips this message.
                                activeTransfers[msg.id] = true

                                // Запускаем отправку в ОТДЕЛЬНОЙ корутине, не блокируя чтение базы
                                launch(Dispatchers.IO) {
                                    try {
                                        // 🔥 ИЗОЛИРУЕМ КОД ОТПРАВКИ
                                        run sending@{
                                            var isSuccess = false

                                            // Chat ids prefixed "offline_" go to the fallback
                                            // endpoint, with the rest of the id as the receiver:
                                            // "offline_42" gives receiverId "42". All other chats
                                            // go to sendMessage with the chat id unchanged.
                                            if (msg.chatId.startsWith("offline_")) {
                                                val receiverId = msg.chatId.removePrefix("offline_")
                                                // clientId falls back to the row id, so the request
                                                // always carries an identifier.
                                                val request = com.pelrofen.mars.data.api.FallbackMessageRequest(receiverId, msg.content, msg.clientId ?: msg.id, msg.type, msg.mediaUrl, msg.duration)
                                                val response = api.sendFallbackMessage("Bearer $token", request)
                                                // Only a successful HTTP response changes the status
                                                // to SENT. Any other response leaves the row
                                                // PENDING, and a later poll retries it once its id
                                                // has left activeTransfers.
                                                if (response.isSuccessful) {
                                                    isSuccess = true
                                                    database.messageDao().updateMessageStatus(msg.id, "SENT")
                                                }
                                            } else {
                                                val request = com.pelrofen.mars.data.api.SendMessageRequest(msg.chatId, msg.content, msg.clientId ?: msg.id, msg.type, msg.mediaUrl, msg.duration)
                                                val response = api.sendMessage("Bearer $token", request)
                                                if (response.isSuccessful) {
                                                    isSuccess = true
                                                    database.messageDao().updateMessageStatus(msg.id, "SENT")
                                                }
                                            }

                                            if (isSuccess) {
                                                // tryEmit does not suspend. Its result is not
                                                // checked.
                                                com.pelrofen.mars.MarsAppState.refreshSignal.tryEmit(Unit)
                                            }
                                        }
                                    } catch (e: Exception) {

                                    } finally {
                                        // Удаляем из блокировки ТОЛЬКО когда корутина точно завершила работу
                                        activeTransfers.remove(msg.id)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {

                }
                delay(1500)
            }
        }
    }

    /**
     * A TOKEN extra in the intent takes priority over the stored token. START_STICKY asks the
     * system to restart the service after it is killed, and the intent may then be null, which is
     * why the stored token is the fallback. The existing socket is disconnected before connect, so
     * each start command opens a fresh connection.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = intent?.getStringExtra("TOKEN")
            ?: applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).getString("jwt_token", null)

        if (token != null) {
            MarsWebSocketClient.disconnect()
            MarsWebSocketClient.connect(token)
        }
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // 1. ИНИЦИАЛИЗАЦИЯ WI-FI/МОБИЛЬНОГО ИНТЕРНЕТА И ВСПЫШКИ СЕТИ
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback fires only for networks that offer the INTERNET capability.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)

        // 2. ИНИЦИАЛИЗАЦИЯ ОТСЛЕЖИВАНИЯ ЭКРАНА
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }

        // Screen off always reports isForeground false. Screen on reports true only while
        // MarsAppState says the app is in the foreground, so waking the phone with the app in the
        // background does not mark the user present. Each send runs on serviceScope rather than
        // inside onReceive.
        screenStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    serviceScope.launch(Dispatchers.IO) {
                        try {
                            val screenOffJson = org.json.JSONObject().apply {
                                put("type", "SET_PRESENCE")
                                put("isForeground", false)
                            }.toString()
                            MarsWebSocketClient.sendText(screenOffJson)
                        } catch (e: Exception) { }
                    }
                } else if (intent?.action == Intent.ACTION_SCREEN_ON) {
                    if (com.pelrofen.mars.MarsAppState.isAppInForeground) {
                        serviceScope.launch(Dispatchers.IO) {
                            try {
                                val screenOnJson = org.json.JSONObject().apply {
                                    put("type", "SET_PRESENCE")
                                    put("isForeground", true)
                                }.toString()
                                MarsWebSocketClient.sendText(screenOnJson)
                            } catch (e: Exception) { }
                        }
                    }
                }
            }
        }
        // Screen on/off broadcasts reach only receivers registered at runtime, so this call is the
        // only way the receiver gets them.
        registerReceiver(screenStateReceiver, intentFilter)

        startImmortalSyncLoop()
        startHeartbeatLoop()

        // Starts the event collector. If collect ends or throws, the loop waits 3 s, calls
        // checkAndReconnect and then collects again, for as long as the scope is active.
        serviceScope.launch {
            while (isActive) {
                try {
                    MarsWebSocketClient.incomingEvents.collect { event ->
                        val json = event
                        // The event type comes from "type", or from "action" when "type" is
                        // absent. Events of any other type fall through and are ignored.
                        val type = json.optString("type", json.optString("action"))

                        when (type) {

                            "MESSAGE_REACTION" -> {
                                // return@collect skips only this event. A blank reaction becomes
                                // null before updateReaction is called.
                                val messageId = json.optString("messageId").takeIf { it.isNotBlank() } ?: return@collect
                                val reaction = json.optString("reaction").takeIf { it.isNotBlank() }
                                try {
                                    val database = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(applicationContext)
                                    database.messageDao().updateReaction(messageId, reaction)
                                    com.pelrofen.mars.MarsAppState.refreshSignal.tryEmit(Unit)
                                } catch (e: Exception) { }
                            }

                            "CHAT_READ" -> {
                                // optString gives "" when chatId is missing. myId defaults to
                                // "me", and the refresh signal is sent even when the database
                                // update fails.
                                val chatId = json.optString("chatId")
                                try {
                                    val prefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
                                    val myId = prefs.getString("my_user_id", "me") ?: "me"
                                    val database = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(applicationContext)
                                    database.messageDao().markMyMessagesAsRead(chatId, myId)
                                } catch (e: Exception) { }
                                com.pelrofen.mars.MarsAppState.refreshSignal.tryEmit(Unit)
                            }

                            "READ_STATUS" -> {
                                // An event with a blank messageId is skipped. Otherwise the
                                // message is marked READ and a refresh is signalled even if the
                                // update throws.
                                val messageId = json.optString("messageId").takeIf { it.isNotBlank() } ?: return@collect
                                try {
                                    val database = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(applicationContext)
                                    database.messageDao().updateMessageStatus(messageId, "READ")
                                } catch (e: Exception) { }
                                com.pelrofen.mars.MarsAppState.refreshSignal.tryEmit(Unit)
                            }

                            "NEW_MESSAGE", "message" -> {
                                // chatId uses "chatId", then "chat_id", then "senderId". For
                                // example, {"senderId":"7"} gives chatId "7".
                                val chatId = json.optString("chatId").ifBlank { json.optString("chat_id", json.optString("senderId", "")) }
                                val senderId = json.optString("senderId").ifBlank { json.optString("sender_id", "") }
                                // The id uses "id", then "messageId", then the current time in
                                // milliseconds when both keys are absent.
                                val messageId = json.optString("id", json.optString("messageId", System.currentTimeMillis().toString()))
                                val senderName = json.optString("senderName", json.optString("sender_name", "Собеседник"))
                                val rawContent = json.optString("content").ifBlank { json.optString("text", "Новое сообщение") }

                                val prefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
                                val myUserId = prefs.getString("my_user_id", "me")

                                // Игнорируем свои же сообщения
                                if (senderId == myUserId) return@collect

                                // 🔥 1. ДОСТАЕМ СЕРВЕРНЫЙ chatId
                                val incomingChatId = json.optString("chatId").ifBlank { json.optString("chat_id", "") }

                                // 🔥 2. ЕСЛИ МЫ НАШЛИ ID ЧАТА, СОХРАНЯЕМ ЕГО В ПАМЯТЬ
                                if (incomingChatId.isNotBlank() && senderId.isNotBlank()) {
                                    prefs.edit().putString("cached_chat_id_$senderId", incomingChatId).apply()
                                }

                                // For example, "quote§§§ENDREPLY§§§ hi" becomes "hi". Any media
                                // marker replaces the whole preview with a label. The stored
                                // message keeps the full rawContent.
                                var cleanContent = rawContent
                                // Текст превью для списка чатов: без цитаты ответа, медиа заменяется подписью

                                if (cleanContent.contains("§§§ENDREPLY§§§")) cleanContent = cleanContent.substringAfter("§§§ENDREPLY§§§").trim()

                                if (cleanContent.contains("§§§MEDIA:VOICE:")) {
                                    cleanContent = "🎤 Голосовое сообщение"
                                } else if (cleanContent.contains("§§§MEDIA:")) {
                                    cleanContent = "📎 Файл / Изображение"
                                }

                                // 🔥 3. ЕСЛИ ID ЧАТА НЕ ПРИШЕЛ - БЕРЕМ chatId ИЗ СОБЫТИЯ (или senderId)
                                val actualChatId: String = if (incomingChatId.isNotBlank()) {
                                    incomingChatId
                                } else {
                                    chatId
                                }

                                // This is the local time of receipt, not a server time.
                                val timestamp = System.currentTimeMillis()

                                // clientId is set to messageId. Incoming messages are stored as
                                // DELIVERED.
                                val messageEntity = com.pelrofen.mars.data.local.entity.MessageEntity(
                                    id = messageId,
                                    chatId = actualChatId,
                                    senderId = senderId.ifBlank { chatId },
                                    content = rawContent,
                                    timestamp = timestamp,
                                    clientId = messageId,
                                    status = "DELIVERED",
                                    isDeleted = false
                                )

                                try {
                                    val database = com.pelrofen.mars.data.local.provider.DatabaseProvider.getDatabase(applicationContext)
                                    database.messageDao().insertMessage(messageEntity)
                                    // A separate try means a failed chat-row write does not undo
                                    // the message insert. The chat title is the sender's name and
                                    // the last message is the cleaned preview.
                                    try {
                                        val chatEntity = com.pelrofen.mars.data.local.entity.ChatEntity(
                                            id = actualChatId,
                                            title = senderName,
                                            lastMessage = cleanContent,
                                            timestamp = System.currentTimeMillis(),
                                            isOnline = false
                                        )
                                        database.chatDao().insertChat(chatEntity)
                                    } catch (e: Exception) { }

                                } catch (e: Exception) { }

                                // The refresh signal is emitted from a child coroutine on Main.
                                launch(Dispatchers.Main) {
                                    com.pelrofen.mars.MarsAppState.refreshSignal.tryEmit(Unit)
                                }
                            }
                        }
                    }
                } catch (e: Exception) { }
                // The pause keeps a failing connection from spinning the loop without a break.
                delay(3000)
                checkAndReconnect()
            }
        }
    }

    /**
     * The scope is cancelled first, which stops the loops, then both listeners are unregistered,
     * then the socket is closed.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        screenStateReceiver?.let { unregisterReceiver(it) }
        MarsWebSocketClient.disconnect()
    }

    /**
     * When the app is swiped away, an offline presence update is launched and then the service
     * stops itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // 🔥 ВАЖНО: Гасим статус ОНЛАЙН в момент закрытия апки свайпом!
        serviceScope.launch(Dispatchers.IO) {
            try {
                val offlineJson = org.json.JSONObject().apply {
                    put("type", "SET_PRESENCE")
                    put("isForeground", false) // 🔥 ОБЯЗАТЕЛЬНО FALSE!
                }.toString()
                MarsWebSocketClient.sendText(offlineJson)
            } catch (e: Exception) { }
        }
        stopSelf()
    }

    /**
     * This property is set at construction, before onCreate runs. That is why onCreate can
     * register it even though it is declared further down.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Dead sockets are flushed at once. After a 300 ms pause the service reconnects and then
        // emits networkRestoredSignal.
        override fun onAvailable(network: Network) {

            // 🔥 Чистим старые сокеты, появившиеся за время отсутствия сети
            RetrofitClient.flushDeadSockets()
            MarsWebSocketClient.flushDeadSockets()

            serviceScope.launch {
                delay(300)
                checkAndReconnect()

                com.pelrofen.mars.MarsAppState.networkRestoredSignal.tryEmit(Unit)
            }
        }

        // The same flush runs when a network is lost.
        override fun onLost(network: Network) {
            // 🔥 Отмываем сокеты от зависших запросов при потере сети
            RetrofitClient.flushDeadSockets()
            MarsWebSocketClient.flushDeadSockets()
        }
    }

    /**
     * Unlike onStartCommand, this calls connect without disconnecting first. Without a token it
     * does nothing.
     */
    private fun checkAndReconnect(intentToken: String? = null) {
        // Пытаемся взять токен из переданного Intent, либо из памяти (на случай смерти процесса)
        val token = intentToken ?: applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).getString("jwt_token", null)

        if (token != null) {
            MarsWebSocketClient.connect(token)
        }
    }
}
