/*
 * Turns each list of stored message rows emitted by a flow into display messages and publishes it,
 * reversed, to the view model's message state on the main thread. Each emission replaces the whole
 * list, so the UI always shows the latest snapshot.
 */
package com.pelrofen.mars.ui.chat

import com.pelrofen.mars.data.local.entity.MessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class LocalMessagesCollector(
    private val vm: ChatViewModel
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        val mapped = value.map { entity ->
            var content = entity.content
            var replyText: String? = entity.replyToText

            // An inline reply block overrides the stored reply text, e.g.
            // "§§§REPLY§§§hi§§§ENDREPLY§§§ok" yields reply "hi" and text "ok"; both markers must
            // be present.
            if (content.contains("§§§REPLY§§§") && content.contains("§§§ENDREPLY§§§")) {
                replyText = content.substringAfter("§§§REPLY§§§").substringBefore("§§§ENDREPLY§§§")
                content = content.substringAfter("§§§ENDREPLY§§§")
            }

            ChatMessage(
                id = entity.id,
                text = content,
                isFromMe = entity.senderId != (vm.currentRcvr ?: ""),
                time = try {
                    // Formatting failures yield an empty time instead of aborting the whole list.
                    java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                        .format(java.util.Date(entity.timestamp))
                } catch (e: Exception) {
                    ""
                },
                replyId = entity.replyToId,
                replyMsg = replyText,
                status = if (entity.status == "UPLOADING") "PENDING" else entity.status,
                type = entity.type,
                mediaUrl = entity.mediaUrl,
                duration = entity.duration,
                reaction = entity.reaction
            )
        }

        withContext(Dispatchers.Main) { vm._messages.value = mapped.reversed() }
    }
}
