/*
 * Resets the leftovers that live for the whole process when Robolectric creates the Application
 * for a test, then runs the startup initialisation a device would do.
 */
package com.pelrofen.mars

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.pelrofen.mars.data.api.MarsWebSocketClient
import com.pelrofen.mars.data.local.database.AppDatabase
import com.pelrofen.mars.data.local.provider.DatabaseProvider

/**
 * The test application (robolectric.properties). Each test starts as a fresh install: the app's
 * cache, database, socket and view-model factory left by an earlier test in this JVM are dropped.
 * It also does the process start that Robolectric leaves out: on a device the merged manifest's
 * providers initialise WorkManager and the default FirebaseApp (from the google_app_id resources).
 */
class MarsTestHost : Application() {
    override fun onCreate() {
        super.onCreate()
        // commit writes synchronously, so the cleared cache is on disk before the activity or any
        // view model reads it.
        getSharedPreferences("mars_cache", Context.MODE_PRIVATE).edit().clear().commit()
        // Nulls the static AppDatabase field found by its type, so the next database request
        // builds a new instance on the freshly deleted file; first throws if no field of that type
        // exists.
        DatabaseProvider::class.java.declaredFields.first { it.type == AppDatabase::class.java }
            .apply { isAccessible = true }.set(null, null)
        deleteDatabase("mars_database")
        // the view-model factory keeps the first test's Application; a stale one reads its cache
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        MarsWebSocketClient.disconnect()
        MarsAppState.pendingSharedUris = emptyList()
        MarsAppState.isAppInForeground = false
        // androidx.startup's provider would initialise WorkManager; its test helper runs work at once
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Dropping the earlier default app first lets initializeApp below create one bound to this
        // Application.
        FirebaseApp.clearInstancesForTest()
        // FirebaseMessaging keeps its token store, on the first test's preferences, in a static field
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        FirebaseApp.initializeApp(this)
    }
}
