/*
 * Forwards debug and error messages to android.util.Log; errors take an optional throwable, null
 * by default.
 */
package com.zoho.iot.utils

/** The app's logger: writes through android.util.Log. */
object Log {
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.e(tag, message, throwable)
    }
}
