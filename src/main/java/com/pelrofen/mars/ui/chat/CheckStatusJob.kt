/*
 * Sends a CHECK_STATUS request for one user id over the shared websocket client, without waiting
 * for any reply.
 */
package com.pelrofen.mars.ui.chat

import com.pelrofen.mars.data.api.MarsWebSocketClient
import org.json.JSONObject

internal suspend fun checkStatusJob(rcvr: String) {
    val statusReq = JSONObject().apply { put("type", "CHECK_STATUS"); put("userId", rcvr) }
    MarsWebSocketClient.sendText(statusReq.toString())
}
