/*
 * Builds the chat preview string in two passes: first it strips a leading reply quote, then it
 * swaps any media marker for its fixed label.
 */
package com.pelrofen.mars.ui.chat

/**
 * Turns a raw message text into the plain text shown or copied: an embedded
 * §§§REPLY§§§…§§§ENDREPLY§§§ quote is dropped, and a §§§MEDIA:…§§§ message becomes its short label.
 * For example, "§§§MEDIA:VOICE:7§§§url" becomes "🎤 Голосовое сообщение".
 */
fun formatPreviewText(text: String): String {
    // Both markers must be present, otherwise the text passes through whole. Everything up to the
    // first end marker is dropped.
    val body = if (text.contains("§§§REPLY§§§") && text.contains("§§§ENDREPLY§§§")) {
        text.substringAfter("§§§ENDREPLY§§§")
    } else text
    // The checks run in order and match anywhere in the body, so the first media type listed wins.
    val label = when {
        body.contains("§§§MEDIA:VOICE") -> "🎤 Голосовое сообщение"
        body.contains("§§§MEDIA:IMAGE") -> "📷 Фотография"
        body.contains("§§§MEDIA:VIDEO") -> "🎥 Видео"
        body.contains("§§§MEDIA:AUDIO") -> "🎵 Аудио"
        body.contains("§§§MEDIA:FILE") -> "📁 Файл"
        else -> return body
    }
    // Text before the marker, such as a "Переслано:" prefix, is kept.
    return body.substringBefore("§§§MEDIA:") + label
}
