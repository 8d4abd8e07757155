/*
 * Formats epoch milliseconds as text, creating a new SimpleDateFormat per call so that
 * non-thread-safe class is never shared.
 */
package com.zoho.iot.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object IOTUtils {
    /** Formats epoch [millis] with [pattern] in the device's time zone. */
    fun convertMillisToDate(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
