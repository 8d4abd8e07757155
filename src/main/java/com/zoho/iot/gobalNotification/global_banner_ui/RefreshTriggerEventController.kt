/*
 * A hot, typed channel for refresh triggers: any number of screens may collect, and there is no
 * replay.
 */
package com.zoho.iot.gobalNotification.global_banner_ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A change made elsewhere that asks the open screens to refresh; apiName is a GlobalBannerNotificationApi name. */
data class RefreshTriggerEvent(val message: String, val apiName: String)

/** Carries refresh triggers to the screens that show the global banner. */
object RefreshTriggerEventController {
    /**
     * Up to 64 triggers can wait for a slow collector before new ones are dropped.
     */
    private val _events = MutableSharedFlow<RefreshTriggerEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RefreshTriggerEvent> = _events.asSharedFlow()

    fun sendEvent(event: RefreshTriggerEvent) {
        // tryEmit never suspends. A screen that starts collecting later does not see earlier
        // triggers.
        _events.tryEmit(event)
    }
}
