/*
 * Lists ten named visual styles, each with a Russian display title for the interface.
 */
package com.pelrofen.mars.ui.components

enum class Mars2DStyle(val title: String) {
    COSMIC("Космос"),
    NEBULA("Туманность"),
    AURORA("Сияние"),
    DAYLIGHT("Рассвет"),
    SAND("Дюны"),
    SNOW("Снег"),
    CLASSIC("Классика"),
    MIDNIGHT("Полночь"),
    OCEAN("Океан"),
    EMERALD("Изумруд")
}
