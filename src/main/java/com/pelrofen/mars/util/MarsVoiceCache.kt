/*
 * Provides one lazily created media cache for voice messages, stored in the app cache directory
 * and trimmed by least-recently-used eviction.
 */
package com.pelrofen.mars.util

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

// 200 MB
private const val MAX_CACHE_SIZE_BYTES = 209715200L

@UnstableApi
object MarsVoiceCache {
    var cache: SimpleCache? = null

    /**
     * The first call builds the cache and later calls return that same instance, whatever context
     * they pass, so every player shares one cache folder.
     */
    fun get(context: Context): SimpleCache {
        if (cache == null) {
            val cacheDir = File(context.cacheDir, "mars_voice_cache")
            val evictor = LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE_BYTES)
            val db = StandaloneDatabaseProvider(context)
            cache = SimpleCache(cacheDir, evictor, db)
        }
        return cache!!
    }
}
