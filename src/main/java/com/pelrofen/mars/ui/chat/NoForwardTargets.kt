/*
 * Supplies an always-empty list of forward targets.
 */
package com.pelrofen.mars.ui.chat

suspend fun noForwardTargets(): List<ForwardProfileDto> = emptyList()
