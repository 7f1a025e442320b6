package com.pelrofen.mars.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored message. status is PENDING until the server has it, then SENT, DELIVERED or READ;
 * FAILED and UPLOADING mark media placeholders. Positional callers rely on the order of the first
 * nine fields.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val senderId: String,
    val content: String,
    val timestamp: Long,
    val clientId: String? = null,
    val readAt: Long? = null,
    val status: String = "SENT",
    val isSent: Boolean = true,
    val isRead: Boolean = false,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val type: String = "TEXT",
    val mediaUrl: String? = null,
    val localMediaPath: String? = null,
    val duration: Int? = null,
    val reaction: String? = null,
    val isDeleted: Boolean = false,
    val isSynced: Boolean = true
)
