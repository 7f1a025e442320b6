/*
 * Formats epoch milliseconds as 24-hour hours and minutes in the device's default locale and time
 * zone.
 */
package com.pelrofen.mars.data.mapper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatChatTime(timestamp: Long): String {
    val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
    return formatter.format(Date(timestamp))
}
