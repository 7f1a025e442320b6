/*
 * Keeps one OkHttp WebSocket to the server and republishes each text frame, parsed as JSON, on
 * incomingEvents. connect and disconnect change the token and socket under the object's lock;
 * listener callbacks arrive on OkHttp's threads and go to onDropped, which schedules a reconnect
 * on the IO scope only while the same token is still set.
 */
package com.pelrofen.mars.data.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The one live WebSocket to the server (its address derives from RetrofitClient.baseUrl). Every
 * JSON event received is emitted on incomingEvents; after a drop it reconnects with the last token
 * until disconnect() is called.
 */
object MarsWebSocketClient {

    /**
     * OkHttp pings every 30 seconds and fails the socket when no pong comes back, which routes a
     * dead link into onDropped.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * tryEmit never suspends: with all 64 slots full behind a slow collector, or with no collector
     * at all, an event is lost.
     */
    private val _incomingEvents = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    val incomingEvents: SharedFlow<JSONObject> = _incomingEvents.asSharedFlow()

    private var webSocket: WebSocket? = null
    private var token: String? = null

    /**
     * An http base gives a ws address and an https base gives wss, with "ws" appended after the
     * base's trailing slash.
     */
    private val socketUrl: String
        get() = RetrofitClient.baseUrl.replaceFirst("http", "ws") + "ws"

    @Synchronized
    fun connect(token: String) {
        if (webSocket != null && this.token == token) return
        // Any callback the cancelled socket still reports reaches onDropped with a socket that is
        // no longer current, so it is ignored.
        webSocket?.cancel()
        this.token = token
        val request = Request.Builder().url(socketUrl).header("Authorization", "Bearer $token").build()
        webSocket = client.newWebSocket(request, Listener())
    }

    @Synchronized
    fun disconnect() {
        // Clearing the token first means the close that follows finds no token and schedules no
        // reconnect.
        token = null
        webSocket?.close(1000, null)
        webSocket = null
    }

    /** Returns false when no socket is open or the text could not be queued. */
    fun sendText(text: String): Boolean = webSocket?.send(text) ?: false

    /** Drops pooled connections and a socket that may have died while the network was away. */
    fun flushDeadSockets() {
        client.connectionPool.evictAll()
    }

    @Synchronized
    private fun onDropped(socket: WebSocket) {
        if (webSocket !== socket) return
        webSocket = null
        val lastToken = token ?: return
        scope.launch {
            // After 3000 ms it reconnects only if no disconnect or new connect changed the token
            // meanwhile.
            delay(3000)
            if (token == lastToken) connect(lastToken)
        }
    }

    private class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            try { _incomingEvents.tryEmit(JSONObject(text)) } catch (_: Exception) { }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onDropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onDropped(webSocket)
    }
}
