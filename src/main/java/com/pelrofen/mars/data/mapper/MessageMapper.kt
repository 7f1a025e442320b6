/*
 * Translates messages between the network DTO, the Room entity and the UI model. Server data goes
 * through toEntity into storage, and stored rows go out through toDto for sync or through
 * toUiMessage for display.
 */
package com.pelrofen.mars.data.mapper

import com.pelrofen.mars.data.api.MessageDto
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.model.Message
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * isMine depends on the caller's user id, and isRead comes only from a status of "READ", not from
 * the entity's isRead field.
 */
fun MessageEntity.toUiMessage(currentUserId: String): Message {
    return Message(
        id = id,
        chatId = chatId,
        text = content,
        time = formatTimestamp(timestamp),
        isMine = senderId == currentUserId,
        isSent = isSent,
        isRead = status == "READ",
        type = type,
        mediaUrl = mediaUrl,
        localMediaPath = localMediaPath,
        duration = duration,
        reaction = reaction
    )
}

// DTO -> Entity
fun MessageDto.toEntity(chatId: String): MessageEntity {
    // createdAt must be a numeric millisecond string; a missing or non-numeric value, such as an
    // ISO date, falls back to the current time.
    val createdAtMillis = createdAt?.toLongOrNull() ?: System.currentTimeMillis()
    // A missing id gets a random UUID, and the DTO's own chatId takes precedence over the
    // argument.
    return MessageEntity(
        id = id ?: UUID.randomUUID().toString(),
        chatId = this.chatId ?: chatId,
        senderId = senderId,
        content = text,
        timestamp = createdAtMillis,
        clientId = clientId,
        readAt = if (readAt != null) createdAtMillis else null,
        status = if (readAt != null) "READ" else "SENT",
        isSent = true,
        isRead = true,
        replyToId = replyToId,
        replyToText = replyToText,
        type = type ?: "TEXT",
        mediaUrl = mediaUrl,
        localMediaPath = null,
        duration = duration,
        reaction = reaction
    )
}

// Entity -> DTO
fun MessageEntity.toDto(): MessageDto {
    return MessageDto(
        id = id,
        chatId = chatId,
        senderId = senderId,
        receiverId = "server_sync", 
        clientId = clientId,
        text = content,
        createdAt = timestamp.toString(),
        replyToId = replyToId,
        replyToText = replyToText,
        type = type,
        mediaUrl = mediaUrl,
        duration = duration,
        reaction = reaction
    )
}

private fun formatTimestamp(timestamp: Long): String {
    return SimpleDateFormat(
        "HH:mm",
        Locale.getDefault()
    ).format(Date(timestamp))
}
