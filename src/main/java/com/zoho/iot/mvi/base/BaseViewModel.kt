/*
 * Gives each screen's ViewModel one state flow, an event queue and a one-shot effect channel. A
 * single coroutine in viewModelScope takes events from the unlimited channel in order and waits
 * for each handleEvent to finish before the next, so handlers never overlap. setState swaps in the
 * reduced copy, effects stay buffered until collected, and each effect reaches one collector only.
 */
package com.zoho.iot.mvi.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.iot.mvi.UiEffect
import com.zoho.iot.mvi.UiEvents
import com.zoho.iot.mvi.UiState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * MVI base: events sent with setEvent are handled one after another by handleEvent, the state is a
 * StateFlow changed with setState, and effects are delivered once each through uiEffect.
 */
abstract class BaseViewModel<Event : UiEvents, Effect : UiEffect, State : UiState> : ViewModel() {

    abstract fun createInitialState(): State

    abstract suspend fun handleEvent(event: Event)

    /**
     * createInitialState runs while this base class is being constructed, before a subclass's own
     * properties are set, so it must not read them.
     */
    private val _uiState = MutableStateFlow(createInitialState())
    val uiState: StateFlow<State> = _uiState.asStateFlow()

    private val _event = Channel<Event>(Channel.UNLIMITED)

    private val _uiEffect = Channel<Effect>(Channel.BUFFERED)
    val uiEffect: Flow<Effect> = _uiEffect.receiveAsFlow()

    init {
        viewModelScope.launch {
            for (event in _event) handleEvent(event)
        }
    }

    fun setEvent(event: Event) {
        _event.trySend(event)
    }

    protected fun setState(reduce: State.() -> State) {
        _uiState.value = _uiState.value.reduce()
    }

    protected fun setEffect(builder: () -> Effect) {
        _uiEffect.trySend(builder())
    }
}
