/*
 * Holds independent boolean status flags for progress tracking; every flag starts false.
 */
package com.zoho.iot.ziotwebviewpoc.ui

/**
 * No rule links the flags, so any combination is allowed; the generated copy() updates one flag
 * and keeps the rest.
 */
data class Phase1StatusState(
    val nativeSdkInitialized: Boolean = false,
    val webViewInitialized: Boolean = false,
    val zFrameworkLoaded: Boolean = false,
    val zAppBootstrapSuccess: Boolean = false,
    val loadExtensionSuccess: Boolean = false,
    val loadWidgetSuccess: Boolean = false,
    val widgetIframeCreated: Boolean = false,
    val widgetLoaded: Boolean = false,
    val widgetRegistered: Boolean = false,
    val metaCommunicationSuccess: Boolean = false,
    val phase1Completed: Boolean = false,
    val bridgeInitialized: Boolean = false
)
