/*
 * Watches incoming SMS and passes the first standalone four-digit number in the message to a
 * listener kept in the companion object.
 */
package com.pelrofen.mars.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Reads a 4-digit sign-in code out of an incoming SMS and hands it to the listener. */
class MarsSmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // A long SMS arrives in several parts, which are joined before the search.
        val text = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.joinToString("") { it.messageBody ?: "" } ?: return
        val code = CODE.find(text)?.value ?: return
        onCodeReceived?.invoke(code)
    }

    companion object {
        /**
         * Lookarounds reject digits that belong to longer numbers: "1234" matches, "12345" does
         * not.
         */
        private val CODE = Regex("(?<!\\d)\\d{4}(?!\\d)")

        /**
         * Static, so every receiver instance reports to the last listener set; with none set, the
         * code is dropped. Volatile so that a write from another thread is seen by onReceive.
         */
        @Volatile
        private var onCodeReceived: ((String) -> Unit)? = null

        fun setOnCodeReceived(listener: (String) -> Unit) {
            onCodeReceived = listener
        }
    }
}
