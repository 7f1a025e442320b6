/*
 * A stand-in for the Mars app's chat backend (REST + WebSocket), built on OkHttp's MockWebServer.
 * Everything lives in memory: accounts, sign-in codes, tokens, chats, messages and uploaded files.
 * It also stands in for the sticker image host (plain placeholder images, see serveSticker).
 * It serves local runs of the app (main below, port 8787 by default) and tests (start / url /
 * shutdown / lastCodeFor). The sign-in code that a flash call or SMS would carry is printed on the
 * console instead.
 */
package com.pelrofen.mars.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class MarsStubServer {

    private val server = MockWebServer()
    @Volatile private var started = false

    /** Guards every field below: MockWebServer serves requests and sockets on several threads. */
    private val lock = Any()
    private val random = SecureRandom()
    private val users = HashMap<String, StubUser>()
    private val tokens = HashMap<String, String>()
    private val pendingCodes = HashMap<String, String>()
    private val issuedCodes = HashMap<String, String>()
    private val chats = LinkedHashMap<String, StubChat>()
    private val files = HashMap<String, StubFile>()
    private val sockets = mutableListOf<StubSocket>()
    private val online = HashSet<String>()

    /** The base address, e.g. "http://localhost:8787/"; only valid after [start]. */
    val url: String
        get() {
            check(started) { "MarsStubServer is not started" }
            return "http://localhost:${server.port}/"
        }

    /** Starts serving on [port] of localhost; 0 picks a free port. */
    fun start(port: Int = 0) {
        server.dispatcher = Router()
        server.start(port)
        started = true
    }

    fun shutdown() {
        synchronized(lock) {
            sockets.forEach { it.ws.close(1001, "server shutdown") }
            sockets.clear()
        }
        server.shutdown()
    }

    /** The push token the app last sent for [userId] (users/fcm-token), or null. */
    fun fcmTokenOf(userId: String): String? = synchronized(lock) { users[userId]?.fcmToken }

    /** The last sign-in code issued for [phone] (any spelling of the number), or null. */
    fun lastCodeFor(phone: String): String? = synchronized(lock) { phoneKey(phone)?.let { issuedCodes[it] } }

    // ---------------------------------------------------------------- HTTP

    private class Call(val raw: RecordedRequest) {
        val method: String = raw.method.orEmpty()
        val segments: List<String> = raw.requestUrl?.pathSegments.orEmpty().filter { it.isNotEmpty() }
        val route: String = "$method /" + segments.joinToString("/")

        val json: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(raw.body.copy().readUtf8()).jsonObject }
                .getOrElse { fail(400, "Некорректный запрос") }
        }

        fun text(key: String): String = json.string(key) ?: fail(400, "Некорректный запрос: нет поля $key")
    }

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            // MockWebServer queues every request it records; nothing here reads them back, so the
            // queue is emptied to keep long runs (and uploads) from piling up in memory.
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) continue
            synchronized(lock) { route(Call(request)) }
        } catch (e: ApiError) {
            respond(obj("success" to false, "message" to e.message), e.code)
        } catch (e: Exception) {
            System.err.println("[stub] ${request.requestLine}: $e")
            respond(obj("success" to false, "message" to "Ошибка сервера"), 500)
        }
    }

    private fun respond(body: JsonElement, code: Int = 200): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private fun ok(message: String): MockResponse = respond(obj("success" to true, "message" to message))

    private fun route(call: Call): MockResponse {
        val s = call.segments
        when (call.route) {
            "POST /auth/request-code" -> return requestCode(call)
            "POST /auth/verify" -> return verifyCode(call)
            "POST /auth/verify-phrase" -> return verifyPhrase(call)
        }
        if (call.method == "GET" && s.size == 2 && s[0] == "files") return serveFile(s[1])
        if (call.method == "GET" && s.size == 3 && s[0] == "stickers" && s[2] == "512.webp") return serveSticker(s[1])

        val me = authorize(call)
        return when (call.route) {
            "GET /ws" -> MockResponse().withWebSocketUpgrade(SocketListener(me.id))
            "GET /users/me" -> respond(profileJson(me))
            "PATCH /users/me" -> updateProfile(me, call)
            "DELETE /users/me" -> deleteAccount(me)
            "POST /users/setup" -> setupProfile(me, call)
            "POST /users/avatar" -> storeUpload(call).let { me.avatarUrl = it; respond(obj("url" to it)) }
            "POST /media/upload" -> respond(obj("url" to storeUpload(call)))
            "POST /users/find" -> findUsers(call)
            "POST /users/fcm-token" -> { me.fcmToken = call.text("fcmToken"); ok("Токен сохранён") }
            "GET /chats" -> respond(JsonArray(chatsOf(me.id).sortedByDescending { it.lastActivity }.map { chatJson(it, me) }))
            "POST /chats/private" -> createChat(me, call)
            "POST /chats/clear" -> { chatFor(me, call.text("chat_id")).messages.clear(); ok("История очищена") }
            "POST /messages" -> sendMessage(me, call)
            "POST /messages/fallback" -> sendFallback(me, call)
            "POST /messages/edit" -> editMessage(me, call)
            "POST /messages/delete" -> deleteMessage(me, call)
            "POST /messages/react" -> react(me, call)
            else -> when {
                call.method == "DELETE" && s.size == 2 && s[0] == "chats" -> {
                    chats.remove(chatFor(me, s[1]).id); ok("Чат удалён")
                }
                call.method == "POST" && s.size == 3 && s[0] == "chats" && s[2] == "read" -> markRead(me, chatFor(me, s[1]))
                call.method == "GET" && s.size == 3 && s[0] == "chats" && s[2] == "messages" ->
                    respond(JsonArray(chatFor(me, s[1]).messages.map(::messageJson)))
                else -> fail(404, "Не найдено")
            }
        }
    }

    private fun authorize(call: Call): StubUser {
        val token = call.raw.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        return tokens[token]?.let { users[it] } ?: fail(401, "Не авторизован")
    }

    private fun newId(): String = UUID.randomUUID().toString()

    private fun now(): Long = System.currentTimeMillis()

    // ---------------------------------------------------------------- sign-in

    private fun phoneOf(call: Call): Pair<String, String> {
        val phone = call.text("phone").trim()
        return phone to (phoneKey(phone) ?: fail(400, "Неверный номер телефона"))
    }

    private fun userByPhone(key: String): StubUser? = users.values.firstOrNull { it.phoneKey == key }

    private fun requestCode(call: Call): MockResponse {
        val (phone, key) = phoneOf(call)
        if (userByPhone(key)?.secretPhrase != null) {
            return respond(obj("success" to true, "message" to "Требуется секретная фраза", "requiresPhrase" to true))
        }
        val code = "%04d".format(random.nextInt(10_000))
        pendingCodes[key] = code
        issuedCodes[key] = code
        println("[stub] code for $phone: $code")
        return ok("Код отправлен")
    }

    private fun verifyCode(call: Call): MockResponse {
        val (phone, key) = phoneOf(call)
        val code = call.json.string("code")?.trim()
        if (code == null || pendingCodes[key] != code) fail(400, "Неверный код")
        pendingCodes.remove(key)
        val user = userByPhone(key) ?: StubUser(newId(), key, phone).also { users[it.id] = it }
        return signIn(user)
    }

    private fun verifyPhrase(call: Call): MockResponse {
        val (_, key) = phoneOf(call)
        val phrase = call.json.string("phrase")?.trim()
        val user = userByPhone(key)
        if (user?.secretPhrase == null || phrase == null || !phrase.equals(user.secretPhrase, ignoreCase = true)) {
            fail(400, "Неверная фраза")
        }
        return signIn(user)
    }

    private fun signIn(user: StubUser): MockResponse {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return respond(obj(
            "success" to true, "message" to "Вход выполнен", "token" to token,
            "isNewUser" to user.displayName.isNullOrBlank(),
        ))
    }

    // ---------------------------------------------------------------- users

    private fun profileJson(user: StubUser) = obj(
        "id" to user.id, "displayName" to user.displayName, "avatarUrl" to user.avatarUrl,
        "phone" to user.phone, "bio" to user.bio, "phoneVisibility" to user.phoneVisibility,
    )

    private fun setupProfile(me: StubUser, call: Call): MockResponse {
        me.displayName = call.json.string("displayName")?.trim()?.ifEmpty { null } ?: fail(400, "Введите имя")
        call.json.string("avatarUrl")?.takeIf { it.isNotBlank() }?.let { me.avatarUrl = it }
        call.json.string("secret_phrase")?.trim()?.takeIf { it.isNotEmpty() }?.let { me.secretPhrase = it }
        return ok("Профиль сохранён")
    }

    private fun updateProfile(me: StubUser, call: Call): MockResponse {
        val visibility = call.json.string("phone_visibility")
        if (visibility != null && visibility !in PHONE_VISIBILITIES) fail(400, "Недопустимая видимость номера")
        call.json.string("bio")?.let { me.bio = it }
        visibility?.let { me.phoneVisibility = it }
        return ok("Профиль обновлён")
    }

    private fun deleteAccount(me: StubUser): MockResponse {
        chatsOf(me.id).forEach { chats.remove(it.id) }
        tokens.values.removeAll { it == me.id }
        users.remove(me.id)
        online.remove(me.id)
        sockets.filter { it.userId == me.id }.forEach { sockets.remove(it); it.ws.close(1000, "account deleted") }
        return ok("Аккаунт удалён")
    }

    private fun findUsers(call: Call): MockResponse {
        val keys = (call.json["phones"] as? JsonArray ?: fail(400, "Некорректный запрос: нет поля phones"))
            .mapNotNull { (it as? JsonPrimitive)?.content?.let(::phoneKey) }.toSet()
        val found = users.values.filter { it.phoneKey in keys }.map { user ->
            obj(
                "id" to user.id, "phone" to user.phone.takeIf { user.phoneVisibility != "nobody" },
                "phoneNormalized" to user.phoneKey, "displayName" to user.displayName, "avatarUrl" to user.avatarUrl,
            )
        }
        return respond(JsonArray(found))
    }

    // ---------------------------------------------------------------- files

    /** Stores the multipart part named "file" and returns its absolute address on this server. */
    private fun storeUpload(call: Call): String {
        val boundary = call.raw.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail(400, "Ожидается multipart/form-data")
        val part = readFilePart(call.raw.body.copy(), boundary) ?: fail(400, "В запросе нет файла")
        val extension = part.filename?.substringAfterLast('.', "")?.lowercase()
            ?.takeIf { it.isNotEmpty() && it.length <= 8 && it.all(Char::isLetterOrDigit) }
        val name = newId().replace("-", "") + (extension?.let { ".$it" } ?: "")
        files[name] = StubFile(part.bytes, fileContentType(part.contentType, part.filename))
        val host = call.raw.getHeader("Host") ?: "localhost:${server.port}"
        return "http://$host/files/$name"
    }

    private fun serveFile(name: String): MockResponse {
        val file = files[name] ?: fail(404, "Файл не найден")
        return MockResponse().setHeader("Content-Type", file.contentType).setBody(Buffer().write(file.bytes))
    }

    /**
     * Stands in for the sticker image host (the app's setting mars.stickers.url points at /stickers):
     * a plain PNG made on request, one solid circle whose colour comes from the sticker's [code].
     */
    private fun serveSticker(code: String): MockResponse {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color.getHSBColor((code.hashCode() and 0xFFFF) / 65536f, 0.7f, 0.9f); fillOval(4, 4, 56, 56); dispose() }
        val body = Buffer()
        ImageIO.write(image, "png", body.outputStream())
        return MockResponse().setHeader("Content-Type", "image/png").setBody(body)
    }

    // ---------------------------------------------------------------- chats

    private fun chatsOf(userId: String): List<StubChat> = chats.values.filter { userId in it.members }

    private fun chatFor(me: StubUser, chatId: String): StubChat =
        chats[chatId]?.takeIf { me.id in it.members } ?: fail(404, "Чат не найден")

    private fun findOrCreateChat(me: StubUser, other: StubUser): StubChat {
        if (other.id == me.id) fail(400, "Нельзя создать чат с самим собой")
        val members = setOf(me.id, other.id)
        chats.values.firstOrNull { it.members == members }?.let { return it }
        val chat = StubChat(newId(), members, now())
        chats[chat.id] = chat
        sendTo(other.id, obj("type" to "CHAT_CREATED", "chatId" to chat.id))
        return chat
    }

    /** CreateChatRequest.phone holds either a user id or a phone number. */
    private fun createChat(me: StubUser, call: Call): MockResponse {
        val target = call.text("phone").trim()
        val other = users[target] ?: phoneKey(target)?.let(::userByPhone) ?: fail(404, "Пользователь не найден")
        return respond(obj("chatId" to findOrCreateChat(me, other).id))
    }

    private fun chatJson(chat: StubChat, me: StubUser): JsonObject {
        val partner = users[chat.partnerOf(me.id)]
        val last = chat.messages.lastOrNull()
        return obj(
            "id" to chat.id, "partnerId" to partner?.id, "partnerName" to partner?.displayName,
            "partner_avatar" to partner?.avatarUrl, "lastMessageText" to last?.text,
            "lastMessageAt" to chat.lastActivity.toString(), "isFromMe" to (last?.senderId == me.id),
        )
    }

    private fun markRead(me: StubUser, chat: StubChat): MockResponse {
        val time = now()
        chat.messages.filter { it.senderId != me.id && it.readAt == null }.forEach {
            it.readAt = time
            sendTo(it.senderId, obj("type" to "READ_STATUS", "chatId" to chat.id, "messageId" to it.id, "readAt" to time))
        }
        sendTo(chat.partnerOf(me.id), obj("type" to "CHAT_READ", "chatId" to chat.id, "readerId" to me.id))
        return ok("Прочитано")
    }

    // ---------------------------------------------------------------- messages

    private fun messageJson(m: StubMessage) = obj(
        "id" to m.id, "chatId" to m.chatId, "senderId" to m.senderId, "receiverId" to m.receiverId,
        "clientId" to m.clientId, "text" to m.text, "createdAt" to m.createdAt.toString(),
        "readAt" to m.readAt?.toString(), "type" to m.type, "mediaUrl" to m.mediaUrl,
        "duration" to m.duration, "reaction" to m.reaction,
    )

    /**
     * Stores a message unless [clientId] was already used by this sender in this chat (then the
     * earlier message is returned). The client id doubles as the message id when no other message
     * has it, so the sender's local row and the server's copy share one id.
     */
    private fun storeMessage(
        me: StubUser, chat: StubChat, text: String, clientId: String?, type: String?, mediaUrl: String?, duration: Int?,
    ): StubMessage {
        if (clientId != null) chat.messages.firstOrNull { it.senderId == me.id && it.clientId == clientId }?.let { return it }
        val id = clientId?.takeIf { it.isNotBlank() && findMessage(it) == null } ?: newId()
        val partnerId = chat.partnerOf(me.id)
        val message = StubMessage(id, chat.id, me.id, partnerId, clientId, text, now(), type ?: "TEXT", mediaUrl, duration)
        chat.messages += message
        sendTo(partnerId, obj(
            "type" to "NEW_MESSAGE", "id" to message.id, "messageId" to message.id, "chatId" to chat.id,
            "senderId" to me.id, "senderName" to (me.displayName ?: me.phone), "receiverId" to partnerId,
            "clientId" to clientId, "content" to text, "text" to text, "createdAt" to message.createdAt.toString(),
            "messageType" to message.type, "mediaUrl" to mediaUrl, "duration" to duration,
        ))
        return message
    }

    private fun sendMessage(me: StubUser, call: Call): MockResponse {
        val chat = chatFor(me, call.text("chat_id"))
        val message = storeMessage(
            me, chat, call.text("text"), call.json.string("client_id"), call.json.string("type"),
            call.json.string("media_url"), call.json.int("duration"),
        )
        return respond(obj("status" to "ok", "messageId" to message.id))
    }

    private fun sendFallback(me: StubUser, call: Call): MockResponse {
        val other = users[call.text("receiverId")] ?: fail(404, "Пользователь не найден")
        val localId = call.text("localMessageId")
        val message = storeMessage(
            me, findOrCreateChat(me, other), call.text("text"), localId, call.json.string("type"),
            call.json.string("media_url"), call.json.int("duration"),
        )
        return respond(obj("success" to true, "localMessageId" to localId, "timestamp" to message.createdAt))
    }

    private fun findMessage(id: String): Pair<StubChat, StubMessage>? {
        for (chat in chats.values) chat.messages.firstOrNull { it.id == id }?.let { return chat to it }
        return null
    }

    /** The message [call] names by "message_id", in one of the caller's chats. */
    private fun messageFor(me: StubUser, call: Call): Pair<StubChat, StubMessage> =
        findMessage(call.text("message_id"))?.takeIf { me.id in it.first.members } ?: fail(404, "Сообщение не найдено")

    private fun editMessage(me: StubUser, call: Call): MockResponse {
        val (chat, message) = messageFor(me, call)
        if (message.senderId != me.id) fail(403, "Можно изменить только своё сообщение")
        message.text = call.text("new_text")
        sendTo(chat.partnerOf(me.id), obj("type" to "EDIT_MESSAGE", "chatId" to chat.id, "messageId" to message.id, "text" to message.text))
        return ok("Сообщение изменено")
    }

    private fun deleteMessage(me: StubUser, call: Call): MockResponse {
        val (chat, message) = messageFor(me, call)
        chat.messages.remove(message)
        sendTo(chat.partnerOf(me.id), obj("type" to "DELETE_MESSAGE", "chatId" to chat.id, "messageId" to message.id))
        return ok("Сообщение удалено")
    }

    /** A null or blank reaction clears it; the event then has no "reaction" key. */
    private fun react(me: StubUser, call: Call): MockResponse {
        val (chat, message) = messageFor(me, call)
        message.reaction = call.json.string("reaction")?.takeIf { it.isNotBlank() }
        sendTo(chat.partnerOf(me.id), obj(
            "type" to "MESSAGE_REACTION", "chatId" to chat.id, "messageId" to message.id, "reaction" to message.reaction,
        ))
        return ok("Реакция сохранена")
    }

    // ---------------------------------------------------------------- WebSocket

    /** Delivers [event] to every open socket of [userId]. */
    private fun sendTo(userId: String, event: JsonObject) {
        val text = event.toString()
        sockets.filter { it.userId == userId }.forEach { it.ws.send(text) }
    }

    private fun statusEvent(userId: String): JsonObject =
        if (userId in online) obj("type" to "USER_STATUS", "userId" to userId, "status" to "online")
        else obj("type" to "USER_STATUS", "userId" to userId, "status" to "offline", "lastSeen" to users[userId]?.lastSeen)

    /** Recomputes whether [userId] is online and, on a change, tells everyone sharing a chat with them. */
    private fun updatePresence(userId: String) {
        val isOnline = sockets.any { it.userId == userId && it.foreground }
        if (isOnline == (userId in online)) return
        if (isOnline) online += userId else { online -= userId; users[userId]?.lastSeen = now() }
        val event = statusEvent(userId)
        chatsOf(userId).map { it.partnerOf(userId) }.toSet().forEach { sendTo(it, event) }
    }

    private fun handleFrame(socket: StubSocket, text: String) {
        val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val userId = socket.userId
        when (json.string("type") ?: json.string("action")) {
            "TYPING" -> {
                val chat = chats[json.string("chatId")]?.takeIf { userId in it.members } ?: return
                sendTo(chat.partnerOf(userId), obj(
                    "type" to "USER_TYPING", "chatId" to chat.id, "userId" to userId,
                    "isTyping" to (json.bool("isTyping") ?: false), "actionType" to (json.string("actionType") ?: "typing"),
                ))
            }
            "SET_PRESENCE" -> {
                socket.foreground = json.bool("isForeground") ?: true
                updatePresence(userId)
            }
            "CHECK_STATUS" -> json.string("userId")?.let { socket.ws.send(statusEvent(it).toString()) }
            "PING" -> socket.ws.send(obj("type" to "PONG").toString())
        }
    }

    private inner class SocketListener(private val userId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (userId !in users) {
                    webSocket.close(1008, "unknown user")
                    return
                }
                sockets += StubSocket(userId, webSocket)
                updatePresence(userId)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { sockets.firstOrNull { it.ws === webSocket }?.let { handleFrame(it, text) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) {
            synchronized(lock) {
                val socket = sockets.firstOrNull { it.ws === webSocket } ?: return
                sockets.remove(socket)
                updatePresence(socket.userId)
            }
        }
    }

    private companion object {
        val PHONE_VISIBILITIES = setOf("everyone", "contacts", "nobody")
    }
}

/** Runs the stub on port 8787 (or args[0]) until the process is stopped. */
fun main(args: Array<String>) {
    val stub = MarsStubServer()
    stub.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
    println("Mars stub server listening on ${stub.url}")
    CountDownLatch(1).await()
}
