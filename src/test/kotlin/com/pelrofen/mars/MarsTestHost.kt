package com.pelrofen.mars

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.pelrofen.mars.data.api.MarsWebSocketClient
import com.pelrofen.mars.data.local.database.AppDatabase
import com.pelrofen.mars.data.local.provider.DatabaseProvider

/**
 * The test application (robolectric.properties). Each test starts as a fresh install: the app's
 * cache, database and socket left by an earlier test in this JVM are dropped. It also does the
 * process start that Robolectric leaves out: on a device FirebaseInitProvider (from the merged
 * manifest) initialises the default FirebaseApp from the google_app_id resources.
 */
class MarsTestHost : Application() {
    override fun onCreate() {
        super.onCreate()
        getSharedPreferences("mars_cache", Context.MODE_PRIVATE).edit().clear().commit()
        DatabaseProvider::class.java.declaredFields.first { it.type == AppDatabase::class.java }
            .apply { isAccessible = true }.set(null, null)
        deleteDatabase("mars_database")
        MarsWebSocketClient.disconnect()
        MarsAppState.pendingSharedUris = emptyList()
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
    }
}
