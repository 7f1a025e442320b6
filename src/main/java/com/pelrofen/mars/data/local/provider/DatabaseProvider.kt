/*
 * Lazily builds one Room database and returns that same instance to every caller, so concurrent
 * first calls create it only once.
 */
package com.pelrofen.mars.data.local.provider

import android.content.Context
import androidx.room.Room
import com.pelrofen.mars.data.local.database.AppDatabase
import com.pelrofen.mars.data.local.database.MIGRATION_1_2
import com.pelrofen.mars.data.local.database.MIGRATION_3_4

object DatabaseProvider {

    /**
     * Volatile lets the unlocked read see an instance that another thread has just published.
     */
    @Volatile
    private var INSTANCE: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase {
        // The cached instance is returned without taking the lock; inside it, it is checked again.
        return INSTANCE ?: synchronized(this) {
            INSTANCE?.let { return it }
            // Upgrades with no chain of registered migrations drop and recreate the tables, which
            // loses stored data.
            val instance = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "mars_database"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_3_4)
                .fallbackToDestructiveMigration()
                .build()
            INSTANCE = instance
            instance
        }
    }
}
