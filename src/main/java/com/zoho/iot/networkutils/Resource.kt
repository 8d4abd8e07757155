/*
 * Wraps a call's outcome: each factory sets the status and fills either data or errorMessage,
 * leaving the other null. The error message itself may also be null.
 */
package com.zoho.iot.networkutils

/** The result of a call: [data] on SUCCESS, [errorMessage] otherwise. */
data class Resource<out T>(val status: Status, val data: T?, val errorMessage: String?) {
    enum class Status { SUCCESS, NO_INTERNET, ERROR }

    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)
        fun <T> error(message: String?): Resource<T> = Resource(Status.ERROR, null, message)
        fun <T> noInternet(message: String?): Resource<T> = Resource(Status.NO_INTERNET, null, message)
    }
}
