/*
 * Receives Firebase data pushes while the app is in the background, stores incoming messages and
 * reaction changes in the local database, and posts notifications for them. onMessageReceived
 * filters on the action value, holds a partial wake lock, and blocks on Dispatchers.IO. Meanwhile
 * handleIncomingPush or handleIncomingReaction writes through DatabaseProvider and emits
 * MarsAppState.refreshSignal. Unless "notifications_enabled" is false, it then calls showLoudPush
 * or showReactionPush. All of these share the "mars_cache" SharedPreferences file, read avatar
 * URLs from its "chat_list_cache" JSON array, and post on a single high-importance channel.
 */
package com.pelrofen.mars.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelrofen.mars.MainActivity
import com.pelrofen.mars.MarsAppState
import com.pelrofen.mars.R
import com.pelrofen.mars.data.local.entity.ChatEntity
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull

class MarsFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Every notify path first calls createNotificationChannel with this id, so the channel
         * exists before any post and repeat calls reuse the existing channel.
         */
        private const val PUSH_CHANNEL_ID = "mars_loud_messages_v4" 
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val prefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
        // The token and its synced flag are written together, so each new token is stored already
        // marked as not synced.
        prefs.edit().putString("fcm_token", token).putBoolean("fcm_token_synced", false).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // While the app is in the foreground, the push is dropped entirely: there is no database
        // write and no notification.
        if (MarsAppState.isAppInForeground) return

        val data = message.data
        if (data.isEmpty()) return

        // "action" takes precedence over "type". A payload with neither becomes "" and is rejected
        // below, and so is any value other than NEW_MESSAGE, message or MESSAGE_REACTION.
        val action = data["action"] ?: data["type"] ?: ""
        if (action != "NEW_MESSAGE" && action != "MESSAGE_REACTION" && action != "message") return

        // Удерживаем WakeLock на время обработки пуша
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // ON_AFTER_RELEASE is added only below API 33 (TIRAMISU). From 33 onward the flag part is
        // 0, which leaves a plain partial wake lock.
        val lockType = PowerManager.PARTIAL_WAKE_LOCK or 
            (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) PowerManager.ON_AFTER_RELEASE else 0)
            
        val wakeLock = powerManager.newWakeLock(lockType, "Mars::PushWakeLock")
        // The 15000 ms timeout releases the lock by itself if processing hangs. The finally block
        // releases it earlier when processing completes normally.
        wakeLock.acquire(15000)

        try {
            // runBlocking holds the calling thread until the database writes and the notification
            // are finished, so the wake lock stays held for the whole job.
            runBlocking(Dispatchers.IO) {
                if (action == "NEW_MESSAGE" || action == "message") {
                    // Each field tries the camelCase key and then the snake_case key. A missing
                    // message id or sender id ends the block silently. A missing chat id becomes
                    // "" and is later replaced by the sender id.
                    val messageId = data["id"] ?: data["messageId"] ?: return@runBlocking
                    val chatId = data["chatId"] ?: data["chat_id"] ?: ""
                    val senderId = data["senderId"] ?: data["sender_id"] ?: return@runBlocking
                    val senderName = data["senderName"] ?: data["sender_name"] ?: "Собеседник"
                    // Blank content falls through to "text" and then to a default. For example,
                    // content "" with no text key gives the default preview string.
                    val rawContent = data["content"]?.takeIf { it.isNotBlank() } ?: data["text"] ?: "Новое сообщение"

                    handleIncomingPush(messageId, chatId, senderId, senderName, rawContent)
                } else if (action == "MESSAGE_REACTION") {
                    // Reaction payloads are read only from camelCase keys, unlike the message
                    // branch above.
                    val messageId = data["messageId"] ?: return@runBlocking
                    val chatId = data["chatId"] ?: ""
                    val senderId = data["senderId"] ?: return@runBlocking
                    val senderName = data["senderName"] ?: "Собеседник"
                    val reaction = data["reaction"]
                    val text = data["text"] ?: "Отреагировал(а) на сообщение"

                    handleIncomingReaction(messageId, chatId, senderId, senderName, reaction, text)
                }
            }
        } finally {
            try {
                // The isHeld check skips release once the 15 s timeout has already freed the lock.
                // Any other error from release is swallowed.
                if (wakeLock.isHeld) wakeLock.release()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The raw content is stored unchanged in the message row, while the cleaned text is used for
     * the chat preview and the notification.
     */
    private suspend fun handleIncomingPush(messageId: String, chatId: String, senderId: String, senderName: String, rawContent: String) {
        var cleanText = rawContent
        // For example, "quote§§§ENDREPLY§§§ hi" becomes "hi". The voice marker is checked before
        // the general media marker because it also contains "§§§MEDIA:".
        if (cleanText.contains("§§§ENDREPLY§§§")) cleanText = cleanText.substringAfter("§§§ENDREPLY§§§").trim()
        if (cleanText.contains("§§§MEDIA:VOICE:")) cleanText = "🎤 Голосовое сообщение"
        else if (cleanText.contains("§§§MEDIA:")) cleanText = "📎 Файл / Изображение"

        // A payload without a chat id files the message under the sender id, and that id is also
        // the chat whose history showLoudPush reads.
        val actualChatIdToSave = if (chatId.isBlank()) senderId else chatId
        val prefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
        // The notification's actions find the real chat under "cached_chat_id_<senderId>".
        if (chatId.isNotBlank()) prefs.edit().putString("cached_chat_id_$senderId", chatId).apply()

        // Any database failure is swallowed, so the notification is still posted even if nothing
        // was stored.
        try {
            val db = DatabaseProvider.getDatabase(applicationContext)
            val ts = System.currentTimeMillis()
            
            // The row is saved with status "DELIVERED". Because showLoudPush treats every
            // non-"READ" row as unread, this message appears in the notification history.
            db.messageDao().insertMessage(MessageEntity(messageId, actualChatIdToSave, senderId, rawContent, ts, messageId, null, "DELIVERED", false))
            db.chatDao().insertChat(ChatEntity(actualChatIdToSave, senderName, lastMessage = cleanText, timestamp = System.currentTimeMillis()))
            
            // tryEmit does not suspend. If the flow cannot accept the value, the signal is dropped
            // without a retry.
            MarsAppState.refreshSignal.tryEmit(Unit)
        } catch (e: Exception) {
        }

        // The default of true means that a missing preference leaves notifications on.
        val notificationsEnabled = prefs.getBoolean("notifications_enabled", true)
        if (!notificationsEnabled) return

        showLoudPush(senderId, senderName, cleanText, messageId, actualChatIdToSave)
    }

    /**
     * A null or blank reaction stores null in the message row. Such removals still update the
     * database and refresh the UI, but they post no notification, per the check below.
     */
    private suspend fun handleIncomingReaction(messageId: String, chatId: String, senderId: String, senderName: String, reaction: String?, text: String) {
        val actualChatIdToSave = if (chatId.isBlank()) senderId else chatId

        try {
            val db = DatabaseProvider.getDatabase(applicationContext)
            db.messageDao().updateReaction(messageId, if (reaction.isNullOrBlank()) null else reaction)
            
            MarsAppState.refreshSignal.tryEmit(Unit)
        } catch (e: Exception) {
        }

        val prefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
        val notificationsEnabled = prefs.getBoolean("notifications_enabled", true)
        if (!notificationsEnabled) return

        if (reaction.isNullOrBlank()) return
        showReactionPush(senderId, senderName, text, actualChatIdToSave, messageId)
    }

    private suspend fun showReactionPush(senderId: String, senderName: String, text: String, chatId: String, messageId: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The "_reaction" suffix keeps reaction notifications separate from a sender's message
        // notification, which uses senderId.hashCode(). Reactions from one sender replace each
        // other.
        val notificationId = (senderId + "_reaction").hashCode()

        notificationManager.createNotificationChannel(android.app.NotificationChannel(PUSH_CHANNEL_ID, "Входящие сообщения", NotificationManager.IMPORTANCE_HIGH))

        var senderAvatar = ""
        try {
            val cachePrefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
            // The avatar comes from the first cached chat whose partner id (camelCase or
            // snake_case) equals the sender or whose id equals the chat id. Malformed JSON leaves
            // the avatar empty.
            val jsonStr = cachePrefs.getString("chat_list_cache", "[]")
            if (jsonStr != null) {
                val jsonArray = org.json.JSONArray(jsonStr)
                for (i in 0 until jsonArray.length()) {
                    val chatObj = jsonArray.getJSONObject(i)
                    // optString returns its fallback only when the key is absent, so "partnerId"
                    // wins over "partner_id" whenever both exist.
                    if (chatObj.optString("partnerId", chatObj.optString("partner_id")) == senderId || chatObj.optString("id") == chatId) {
                        senderAvatar = chatObj.optString("partner_avatar", chatObj.optString("partnerAvatar", ""))
                        break
                    }
                }
            }
        } catch (e: Exception) {}

        var avatarBitmap: Bitmap? = null
        if (senderAvatar.isNotBlank()) {
            avatarBitmap = try {
                // The download is bounded by 3 s socket connect and read timeouts and by a 3 s
                // coroutine timeout. A timeout, an exception or a failed decode all yield null,
                // and the notification then has no large icon.
                kotlinx.coroutines.withTimeoutOrNull(3000) {
                    kotlinx.coroutines.withContext(Dispatchers.IO) { java.net.URL(senderAvatar).openConnection().apply { connectTimeout = 3000; readTimeout = 3000 }.getInputStream().use { BitmapFactory.decodeStream(it) } }
                }
            } catch (e: Exception) { null }
        }

        val activityIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // The chat is opened by sender id, not by chat id, and the reacted-to message id is
            // passed for highlighting.
            putExtra("OPEN_CHAT_ID", senderId)
            putExtra("OPEN_CHAT_NAME", senderName)
            putExtra("OPEN_CHAT_AVATAR", senderAvatar)
            putExtra("HIGHLIGHT_MESSAGE_ID", messageId)
        }
        // Using the notification id as the request code gives each sender its own PendingIntent.
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing one with the latest values.
        val activityPendingIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val pushBuilder = NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(senderName)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(activityPendingIntent)

        if (avatarBitmap != null) pushBuilder.setLargeIcon(avatarBitmap)
        notificationManager.notify(notificationId, pushBuilder.build())
    }

    /**
     * Builds the message notification as a conversation, using up to ten unread rows from this
     * sender in the local chat history, plus reply and mark-read actions.
     */
    private suspend fun showLoudPush(senderId: String, senderName: String, cleanText: String, messageId: String, chatId: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // There is one notification per sender. Each new message replaces it, and the conversation
        // history is rebuilt from the database.
        val notificationId = senderId.hashCode()

        notificationManager.createNotificationChannel(android.app.NotificationChannel(PUSH_CHANNEL_ID, "Входящие сообщения", NotificationManager.IMPORTANCE_HIGH))

        var senderAvatar = ""
        try {
            val cachePrefs = applicationContext.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
            val jsonStr = cachePrefs.getString("chat_list_cache", "[]")
            if (jsonStr != null) {
                val jsonArray = org.json.JSONArray(jsonStr)
                for (i in 0 until jsonArray.length()) {
                    val chatObj = jsonArray.getJSONObject(i)
                    if (chatObj.optString("partnerId", chatObj.optString("partner_id")) == senderId || chatObj.optString("id") == chatId) {
                        senderAvatar = chatObj.optString("partner_avatar", chatObj.optString("partnerAvatar", ""))
                        break
                    }
                }
            }
        } catch (e: Exception) {}

        var avatarBitmap: Bitmap? = null
        if (senderAvatar.isNotBlank()) {
            avatarBitmap = try {
                kotlinx.coroutines.withTimeoutOrNull(3000) {
                    kotlinx.coroutines.withContext(Dispatchers.IO) { java.net.URL(senderAvatar).openConnection().apply { connectTimeout = 3000; readTimeout = 3000 }.getInputStream().use { BitmapFactory.decodeStream(it) } }
                }
            } catch (e: Exception) { null }
        }

        val activityIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("OPEN_CHAT_ID", senderId)
            putExtra("OPEN_CHAT_NAME", senderName)
            putExtra("OPEN_CHAT_AVATAR", senderAvatar)
            putExtra("HIGHLIGHT_MESSAGE_ID", messageId)
        }
        val activityPendingIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val replyIntent = Intent(this, MarsNotificationReceiver::class.java).apply { action = "REPLY_ACTION"; putExtra("NOTIF_ID", notificationId); putExtra("SENDER_ID", senderId) }
        // The reply intent must be mutable because RemoteInput adds the typed text to it. It
        // shares the request code with the read intent but has a different action, so the two
        // remain separate PendingIntents.
        val replyPendingIntent = PendingIntent.getBroadcast(this, notificationId, replyIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val replyLabel = "Ответить..."
        
        val remoteInput = androidx.core.app.RemoteInput.Builder("KEY_TEXT_REPLY").setLabel(replyLabel).build()
        val replyAction = NotificationCompat.Action.Builder(R.mipmap.ic_launcher, "Ответить", replyPendingIntent).addRemoteInput(remoteInput).build()

        // Mark-as-read carries only the id of the message that triggered this push.
        val readIntent = Intent(this, MarsNotificationReceiver::class.java).apply { action = "MARK_AS_READ"; putExtra("NOTIF_ID", notificationId); putExtra("MESSAGE_ID", messageId); putExtra("SENDER_ID", senderId) }
        val readPendingIntent = PendingIntent.getBroadcast(this, notificationId, readIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // ПАМЯТЬ ЧАТА (ЗАЩИЩЕННАЯ ОТ КРАШЕЙ)
        val db = DatabaseProvider.getDatabase(applicationContext)
        val messages = try {
            // firstOrNull takes the Flow's first emission. A 2 s timeout or an exception both give
            // an empty list, and only the current message is then shown.
            kotlinx.coroutines.withTimeoutOrNull(2000) {
                db.messageDao().getMessagesByChatId(chatId).firstOrNull()
            } ?: emptyList()
        } catch (e: Exception) { emptyList() }

        // Keeps rows from this sender that are not "READ", oldest first. If the earlier insert
        // succeeded, this includes the row just stored.
        val unreadMsgs = messages.filter { it.senderId == senderId && it.status != "READ" }.sortedBy { it.timestamp }

        // The conversation's own user is a fixed person, and every history entry is attributed to
        // the sender.
        val me = androidx.core.app.Person.Builder().setName("Я").build()
        val senderPersonBuilder = androidx.core.app.Person.Builder().setName(senderName)
        if (avatarBitmap != null) senderPersonBuilder.setIcon(IconCompat.createWithBitmap(avatarBitmap))
        val senderPerson = senderPersonBuilder.build()

        val messagingStyle = NotificationCompat.MessagingStyle(me)

        if (unreadMsgs.isEmpty()) {
            messagingStyle.addMessage(cleanText, System.currentTimeMillis(), senderPerson)
        } else {
            // Keeps at most the newest ten rows. For example, 14 unread rows show the 5th through
            // 14th, and 3 unread rows show all three.
            val takeCount = if (unreadMsgs.size > 10) 10 else unreadMsgs.size
            val messagesToStyle = unreadMsgs.takeLast(takeCount)
            for (msg in messagesToStyle) {
                var content = msg.content
                // Applies the same reply and media cleaning as handleIncomingPush, here to each
                // stored row.
                if (content.contains("§§§ENDREPLY§§§")) content = content.substringAfter("§§§ENDREPLY§§§").trim()
                if (content.contains("§§§MEDIA:VOICE:")) content = "🎤 Голосовое сообщение"
                else if (content.contains("§§§MEDIA:")) content = "📎 Файл / Изображение"
                messagingStyle.addMessage(content, msg.timestamp, senderPerson)
            }
        }

        val pushBuilder = NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setStyle(messagingStyle)
            .setContentTitle(senderName)
            .setContentText(cleanText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(activityPendingIntent)
            .addAction(replyAction)
            .addAction(0, "Прочитано", readPendingIntent)

        notificationManager.notify(notificationId, pushBuilder.build())
    }
}
