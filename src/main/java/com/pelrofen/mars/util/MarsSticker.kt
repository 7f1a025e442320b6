package com.pelrofen.mars.util

/** One sticker of a pack: its id and the image URL. */
data class MarsSticker(
    val id: String,
    val url: String
)
