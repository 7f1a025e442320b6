/*
 * Builds and caches the Retrofit implementation of MarsApiService for the current server address,
 * sharing one OkHttp client and one JSON configuration across all calls.
 */
package com.pelrofen.mars.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object RetrofitClient {

    /** The server's address: the setting "mars.server.url", by default the server on this machine. */
    val baseUrl: String
        get() = System.getProperty("mars.server.url", "http://localhost:8787/").let { if (it.endsWith("/")) it else "$it/" }

    /**
     * A connection gets 15 seconds to open and each read 30 seconds before the call throws.
     */
    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown response fields are skipped, and nulls are neither required in input nor written in
     * output.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    private var builtFor: String? = null
    private var service: MarsApiService? = null

    val api: MarsApiService
        @Synchronized get() {
            val url = baseUrl
            // The address is read on every access, so a changed setting rebuilds the service on
            // the next call; the synchronized getter keeps two threads from racing that rebuild.
            if (service == null || builtFor != url) {
                service = Retrofit.Builder()
                    .baseUrl(url)
                    .client(okHttpClient)
                    .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                    .build()
                    .create(MarsApiService::class.java)
                builtFor = url
            }
            return service!!
        }

    /** Drops pooled connections that may have died while the network was away. */
    fun flushDeadSockets() {
        okHttpClient.connectionPool.evictAll()
    }
}
