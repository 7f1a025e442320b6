package com.pelrofen.mars.ui.components

/**
 * Private to this file; adds phase and twinkleSpeed to LightParticle's fields.
 */
private data class CosmicParticle(
    val initialX: Float,
    val initialY: Float,
    val size: Float,
    val speedX: Float,
    val speedY: Float,
    val alphaBase: Float,
    val phase: Float,
    val twinkleSpeed: Float
)
