/*
 * A broadcast channel for live messages: any number of screens can collect, and senders never
 * wait.
 */
package com.zoho.iot.gobalNotification.global_banner_ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** One live (WMS) message; data is the message as text or as a parsed object. */
data class LiveEvent(val data: Any?)

/** Carries live messages from where they arrive to the screens that show them. */
object LiveMessageEventController {
    /**
     * There is no replay, so a screen only receives messages sent after it starts collecting.
     */
    private val _events = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<LiveEvent> = _events.asSharedFlow()

    fun sendEvent(event: LiveEvent) {
        // If 64 events are already waiting for a slow collector, tryEmit drops this one.
        _events.tryEmit(event)
    }
}
