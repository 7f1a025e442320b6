/*
 * Handles the two actions sent from message notifications: marking a chat as read, and sending an
 * inline reply. Each branch calls goAsync, does its database and network work on an IO coroutine,
 * and calls finish in a finally block. It then cancels the notification named by the intent's id.
 * Both branches look up the real chat id in the "mars_cache" preferences by sender, fall back when
 * none is cached, and emit MarsAppState.refreshSignal after the local writes. The reply branch
 * stores a PENDING message and leaves delivery to a unique WorkManager job that waits for a
 * connected network.
 */
package com.pelrofen.mars.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.RemoteInput
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.pelrofen.mars.MarsAppState
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.data.work.SyncMessagesWorker
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MarsNotificationReceiver : BroadcastReceiver() {

    companion object {
        /**
         * These companion fields are shared by every receiver instance in the process, so the
         * duplicate check works across separate broadcasts; both reset when the process dies.
         */
        private var lastReplyTime = 0L
        private var lastReplyChatId = ""
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Defaults to 0 when the extra is missing, so a malformed intent cancels notification id
        // 0.
        val notifId = intent.getIntExtra("NOTIF_ID", 0)

        when (intent.action) {
            "MARK_AS_READ" -> {
                val senderId = intent.getStringExtra("SENDER_ID") ?: ""
                // Keeps the broadcast, and so the process, alive until the work below is done.
                val pendingResult = goAsync()

                CoroutineScope(Dispatchers.IO).launch {
                  try {
                    val db = DatabaseProvider.getDatabase(context)
                    val cache = context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
                    val myActualId = cache.getString("my_user_id", "me") ?: "me"

                    val cachedChatId = cache.getString("cached_chat_id_$senderId", null)
                    // Unlike the reply branch, a missing cache entry falls back to the bare sender
                    // id, not an "offline_" id.
                    val chatId = cachedChatId ?: senderId
                    db.messageDao().markAllAsRead(chatId, myActualId, System.currentTimeMillis())

                    val token = cache.getString("jwt_token", null)
                    // The server is only told when a real cached chat id exists; network errors
                    // are swallowed, so the local read mark stands either way.
                    if (token != null && cachedChatId != null) {
                        try { RetrofitClient.api.markChatAsRead("Bearer $token", cachedChatId) } catch (e: Exception) {}
                    }

                    MarsAppState.refreshSignal.tryEmit(Unit)
                  } finally { pendingResult.finish() }
                }

                // Runs at once, before the coroutine finishes, so the notification disappears even
                // if the database work later fails.
                notifyManager.cancel(notifId)
            }

            "REPLY_ACTION" -> {
                val senderId = intent.getStringExtra("SENDER_ID") ?: ""
                val remoteInput = RemoteInput.getResultsFromIntent(intent)
                // Trimming means a reply of only whitespace fails the emptiness check below and is
                // ignored.
                val replyText = remoteInput?.getCharSequence("KEY_TEXT_REPLY")?.toString()?.trim()

                if (!replyText.isNullOrEmpty() && senderId.isNotEmpty()) {
                    // ИЩИТ АНТИ-ДУБЛЕЙ (Защита от призрака)
                    val currentTime = System.currentTimeMillis()
                    // Example: a reply to sender "42" at 10000 ms, then another to "42" at 11200
                    // ms, gives 1200 < 1500, so the second returns early without storing anything
                    // or cancelling the notification; a reply to a different sender passes.
                    if (currentTime - lastReplyTime < 1500 && lastReplyChatId == senderId) {
                        return // Если ответ в тот же чат был нажат менее 1.5 секунд назад — мгновенно убиваем
                    }
                    lastReplyTime = currentTime
                    lastReplyChatId = senderId

                    val pendingResult = goAsync()
                    // Оффлайн + Online/Offline маршрутизация
                    CoroutineScope(Dispatchers.IO).launch {
                      try {
                        val db = DatabaseProvider.getDatabase(context)
                        val cache = context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
                        val myActualId = cache.getString("my_user_id", "me") ?: "me"

                        // 4. OFFLINE-FIRST: Ищем настоящий ID чата в кэше (без сетевых запросов)
                        val cachedChatId = cache.getString("cached_chat_id_$senderId", null)
                        // With no cached id, sender "42" maps to "offline_42", which also blocks
                        // the server read call below.
                        val chatId = cachedChatId ?: "offline_$senderId"

                        // 1. Локально отмечаем чат прочитанным
                        db.messageDao().markAllAsRead(chatId, myActualId, System.currentTimeMillis())

                        // 2. Создаем локально (отправляется сразу в очередь)
                        val localId = UUID.randomUUID().toString()
                        // The local id doubles as clientId, and the PENDING row is the only form
                        // of the reply here, since this receiver never sends the text over the
                        // network itself.
                        db.messageDao().insertMessage(
                            MessageEntity(
                                id = localId,
                                chatId = chatId,
                                senderId = myActualId,
                                content = replyText,
                                timestamp = System.currentTimeMillis(),
                                clientId = localId,
                                status = "PENDING",
                                isRead = false
                            )
                        )

                        // 3. Синхронизация прочтения с бэкендом
                        val token = cache.getString("jwt_token", null)

                        // Marking as read on the server needs both a token and a real chat id;
                        // otherwise only the local mark applies.
                        if (token != null) {
                            // Если у нас есть РЕАЛЬНЫЙ узел связи (от Бэкенда)
                            if (!chatId.startsWith("offline_")) {
                                // Отмечаем чат прочитанным на сервере
                                try { RetrofitClient.api.markChatAsRead("Bearer $token", chatId) } catch (e: Exception) {}
                            }
                        }

                        // 5. Координируем фоновый запуск через WorkManager с ConnectedConstraint
                        val constraints = Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()

                        // The job runs only with a connected network. REPLACE under the fixed name
                        // "MarsPushedSync" swaps any queued job for this one, so quick replies
                        // leave a single pending sync.
                        val syncRequest = OneTimeWorkRequestBuilder<SyncMessagesWorker>()
                            .setConstraints(constraints)
                            .build()

                        // enqueueUniqueWork с единым именем задачи
                        WorkManager.getInstance(context).enqueueUniqueWork(
                            "MarsPushedSync",
                            ExistingWorkPolicy.REPLACE, // Заменяем уже запланированную задачу
                            syncRequest
                        )

                        // 6. Сигнал на обновление
                        MarsAppState.refreshSignal.tryEmit(Unit)
                      } finally { pendingResult.finish() }
                    }
                    // Shown on the calling thread right away, so it appears even if the background
                    // insert or enqueue later fails.
                    Toast.makeText(context, "Отправлено на орбиту", Toast.LENGTH_SHORT).show()

                    // Снятие уведомления
                    notifyManager.cancel(notifId)
                }
            }
        }
    }
}
