/*
 * Immutable description of one sticker pack, grouping a cover URL and its stickers.
 */
package com.pelrofen.mars.util

data class MarsStickerPack(
    val id: String,
    val name: String,
    val coverUrl: String,
    val stickers: List<MarsSticker>
)
