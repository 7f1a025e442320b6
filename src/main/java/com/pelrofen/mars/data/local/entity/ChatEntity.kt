package com.pelrofen.mars.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A chat known on this device (from a push or the socket) with its last message preview. */
@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: String,
    val title: String,
    val lastMessage: String = "",
    val timestamp: Long = 0L,
    val isOnline: Boolean = false,
    val isLastMessageMine: Boolean = false
)
