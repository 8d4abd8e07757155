package com.zoho.iot.mvi

/** Marker for a screen's state held by a BaseViewModel. */
interface UiState

/** Marker for the events a screen sends to its BaseViewModel. */
interface UiEvents

/** Marker for the one-off effects a BaseViewModel sends to its screen. */
interface UiEffect
