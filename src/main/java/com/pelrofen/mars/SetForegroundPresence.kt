/*
 * Tells the server over the shared web socket that the app is in the foreground; any build or send
 * error is silently dropped.
 */
package com.pelrofen.mars

import com.pelrofen.mars.data.api.MarsWebSocketClient
import org.json.JSONObject

internal fun setForegroundPresence() {
    try {
        val obj = JSONObject()
        obj.put("type", "SET_PRESENCE")
        obj.put("isForeground", true)
        MarsWebSocketClient.sendText(obj.toString())
    } catch (_: Exception) {}
}
