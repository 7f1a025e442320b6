/*
 * Copies a chat message's text, passed through formatPreviewText, to the Compose clipboard when
 * invoked as a no-argument function, then confirms with a short toast.
 */
package com.pelrofen.mars.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class CopyMessageAction(
    private val clipMgr: ClipboardManager,
    private val message: ChatMessage,
    private val ctx: Context,
) : () -> Unit {

    override fun invoke() {
        clipMgr.setText(AnnotatedString(formatPreviewText(message.text)))
        Toast.makeText(ctx, "Скопировано", Toast.LENGTH_SHORT).show()
    }
}
