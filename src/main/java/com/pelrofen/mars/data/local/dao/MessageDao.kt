/*
 * Room queries over the messages table, keyed by message id. Reads come as a live Flow per chat,
 * oldest first, or as a one-shot list per status; writes replace whole rows or update single
 * columns. The two read-marking updates split by sender: the partner's unread messages get a
 * readAt stamp, while mine get only the flags and rows still PENDING are skipped.
 */
package com.pelrofen.mars.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelrofen.mars.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    fun getMessagesByChatId(chatId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE status = :status ORDER BY timestamp ASC")
    suspend fun getMessagesByStatus(status: String): List<MessageEntity>

    /**
     * REPLACE deletes the row with the same id and writes the new one, so columns the new object
     * leaves at their defaults are overwritten too.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<MessageEntity>)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteMessageById(id: String)

    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun updateMessageStatus(id: String, status: String)

    /**
     * Only the two flags change; status keeps whatever it held.
     */
    @Query("UPDATE messages SET isSent = 1, isSynced = 1 WHERE id = :id")
    suspend fun markAsSent(id: String)

    @Query("UPDATE messages SET reaction = :reaction WHERE id = :id")
    suspend fun updateReaction(id: String, reaction: String?)

    /** The partner's messages in a chat, read by me at [readAt]. */
    @Query("UPDATE messages SET status = 'READ', isRead = 1, readAt = :readAt WHERE chatId = :chatId AND senderId != :myId AND status != 'READ'")
    suspend fun markAllAsRead(chatId: String, myId: String, readAt: Long)

    /** My messages in a chat, read by the partner. */
    @Query("UPDATE messages SET status = 'READ', isRead = 1 WHERE chatId = :chatId AND senderId = :myId AND status != 'PENDING'")
    suspend fun markMyMessagesAsRead(chatId: String, myId: String)
}
