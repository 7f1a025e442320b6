/*
 * Declares the Room database over messages and chats at schema version 4, and the migrations that
 * add columns to messages when an older file is opened.
 */
package com.pelrofen.mars.data.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelrofen.mars.data.local.dao.ChatDao
import com.pelrofen.mars.data.local.dao.MessageDao
import com.pelrofen.mars.data.local.entity.ChatEntity
import com.pelrofen.mars.data.local.entity.MessageEntity

/**
 * With exportSchema = false, Room writes no schema file for this version.
 */
@Database(entities = [MessageEntity::class, ChatEntity::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun chatDao(): ChatDao
}

/** Version 2 added replies and media to messages. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    // Each statement adds one column to every existing row; columns without a default start as
    // NULL.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE messages ADD COLUMN replyToId TEXT")
        db.execSQL("ALTER TABLE messages ADD COLUMN replyToText TEXT")
        // SQLite needs a default to add a NOT NULL column to rows already present; 'TEXT' matches
        // MessageEntity's default type.
        db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT NOT NULL DEFAULT 'TEXT'")
        db.execSQL("ALTER TABLE messages ADD COLUMN mediaUrl TEXT")
        db.execSQL("ALTER TABLE messages ADD COLUMN localMediaPath TEXT")
        db.execSQL("ALTER TABLE messages ADD COLUMN duration INTEGER")
    }
}

/** Version 4 added reactions and the sync flags. */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE messages ADD COLUMN reaction TEXT")
        db.execSQL("ALTER TABLE messages ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
        // Rows from before version 4 start as synced and not deleted.
        db.execSQL("ALTER TABLE messages ADD COLUMN isSynced INTEGER NOT NULL DEFAULT 1")
    }
}
