/*
 * Defines six fixed constants, EARTH through CHAT, for choosing a scene.
 */
package com.pelrofen.mars.ui.components

enum class VideoScene {
    EARTH,
    FLIGHT,
    MARS_BASE,
    CONTACTS,
    SETTINGS,
    CHAT   // Экран чатов
}
