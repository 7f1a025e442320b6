package com.pelrofen.mars.ui.components

/**
 * Private to this file, so no other file can create or read it.
 */
private data class LightParticle(
    val initialX: Float,
    val initialY: Float,
    val size: Float,
    val speedX: Float,
    val speedY: Float,
    val alphaBase: Float
)
