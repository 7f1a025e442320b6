/*
 * Turns epoch-millisecond timestamps into short display strings: a 24-hour time in the device
 * locale, or a day and month in Russian.
 */
package com.pelrofen.mars.ui.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {
    fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun formatDate(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd MMM", Locale("ru"))
        return sdf.format(Date(timestamp))
    }
}
