/*
 * Tells the server over the shared web socket that the app is in the background; any build or send
 * error is silently dropped.
 */
package com.pelrofen.mars

import com.pelrofen.mars.data.api.MarsWebSocketClient
import org.json.JSONObject

internal fun setBackgroundPresence() {
    try {
        val obj = JSONObject()
        obj.put("type", "SET_PRESENCE")
        obj.put("isForeground", false)
        MarsWebSocketClient.sendText(obj.toString())
    } catch (_: Exception) {}
}
