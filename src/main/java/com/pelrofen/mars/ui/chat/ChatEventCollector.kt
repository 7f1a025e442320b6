/*
 * Applies each incoming JSON event to local storage or to the chat screen's state. The event kind
 * comes from "type", or "action" if "type" is missing. Reactions, deletions and read receipts
 * update the message DAO for any chat. Status and typing events only change the online, last-seen
 * and typing flows when their userId equals the current receiver. New or edited messages trigger a
 * history sync only when the event's chat id belongs to the open chat.
 */
package com.pelrofen.mars.ui.chat

import com.pelrofen.mars.MarsAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ChatEventCollector(private val viewModel: ChatViewModel, private val scope: CoroutineScope) : FlowCollector<JSONObject> {
    override suspend fun emit(json: JSONObject) {
        val type = json.optString("type", json.optString("action"))
        
        // --- МГНОВЕННОЕ ОБНОВЛЕНИЕ РЕАКЦИЙ ---
        if (type == "MESSAGE_REACTION") {
            // A blank reaction is passed to the DAO as null.
            val msgId = json.optString("messageId"); val reaction = json.optString("reaction").takeIf { it.isNotBlank() }
            if (msgId.isNotEmpty()) viewModel.messageDao.updateReaction(msgId, reaction)
        }
        
        // --- МГНОВЕННОЕ УДАЛЕНИЕ ---
        if (type == "DELETE_MESSAGE") {
            val msgId = json.optString("messageId")
            if (msgId.isNotEmpty()) {
                viewModel.messageDao.deleteMessageById(msgId)
            }
        }

        if (type == "USER_STATUS") {
            val uid = json.optString("userId")
            // Status events for other users are ignored, as is every status event while no
            // receiver is set.
            if (viewModel.currentRcvr != null && uid == viewModel.currentRcvr) {
                val stat = json.optString("status")
                viewModel._isOnline.value = stat == "online"
                if (stat != "online") {
                    // A missing, non-numeric or non-positive lastSeen falls back to the "recent"
                    // label.
                    val ts = json.optString("lastSeen").toLongOrNull()
                    if (ts != null && ts > 0) {
                        val diff = System.currentTimeMillis() - ts
                        // Ten minutes is 600000 ms. A lastSeen 5 minutes old (diff 300000) shows
                        // the "recent" label. One 2 hours old shows the date and time in the
                        // device locale.
                        if (diff <= 10 * 60 * 1000L) viewModel._lastSeen.value = "был(а) недавно"
                        else viewModel._lastSeen.value = "был(а) " + SimpleDateFormat("dd.MM.yyyy в HH:mm", Locale.getDefault()).format(Date(ts))
                    } else viewModel._lastSeen.value = "был(а) недавно"
                } else viewModel._lastSeen.value = ""
            }
        }
        
        if (type == "USER_TYPING") {
            val uid = json.optString("userId")
            if (viewModel.currentRcvr != null && uid == viewModel.currentRcvr) {
                // A missing actionType counts as plain typing.
                val isTyping = json.optBoolean("isTyping", false); val actionType = json.optString("actionType", "typing")
                viewModel._isTyping.value = isTyping
                if (isTyping) {
                    // Typing implies the receiver is online, so the last-seen text is cleared.
                    viewModel._isOnline.value = true; viewModel._lastSeen.value = ""
                    // Any unrecognised actionType shows the ordinary typing text.
                    viewModel._typingStatusText.value = if (actionType == "recording") "записывает голосовое..." else if (actionType == "uploading") "отправляет файл..." else "печатает..."
                } else viewModel._typingStatusText.value = ""
            }
        }

        // Falls back to "chat_id", and then to an empty string.
        val incomingChatId = json.optString("chatId", json.optString("chat_id"))
        // An exact chat id match wins; while the chat id is not known yet, any chat id containing
        // the receiver's id counts.
        val isMyCurrentChat = if (viewModel.getActualChatId() == incomingChatId) true else (viewModel.getActualChatId() == null && viewModel.currentRcvr != null && incomingChatId.contains(viewModel.currentRcvr!!))

        if (isMyCurrentChat) {
            if (type == "NEW_MESSAGE" || type == "EDIT_MESSAGE") {
                // History is re-synced instead of inserting the payload directly.
                viewModel.syncHistory()
                // Read marking needs the app in the foreground and the global current chat equal
                // to this receiver. It runs in its own coroutine so emit does not wait for it, and
                // it is skipped while the actual chat id is null.
                if (type == "NEW_MESSAGE" && MarsAppState.isAppInForeground && MarsAppState.currentChatId == viewModel.currentRcvr) {
                    viewModel.getActualChatId()?.let { scope.launch { viewModel.privateChatRepo.markChatAsRead(it) } }
                }
            }
        }
        // Not limited to the open chat; it uses whatever chat id the event carries.
        if (type == "CHAT_READ") {
            // Uses "me" when no user id is stored.
            val myId = viewModel.prefs.getString("my_user_id", "me") ?: "me"
            viewModel.messageDao.markMyMessagesAsRead(incomingChatId, myId)
        }
    }
}
