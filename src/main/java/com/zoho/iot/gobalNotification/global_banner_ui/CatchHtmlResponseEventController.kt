/*
 * A process-wide, one-way event channel for responses that came back as HTML instead of JSON.
 */
package com.zoho.iot.gobalNotification.global_banner_ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Tells the app that the server answered with an HTML page (a sign-in redirect) instead of JSON. */
object CatchHtmlResponseEventController {
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /** Not suspending: called from OkHttp's interceptor thread. */
    fun sendEvent(message: String) {
        // tryEmit never suspends. If no one is collecting, or 16 events are already waiting, the
        // message is dropped.
        _events.tryEmit(message)
    }
}
