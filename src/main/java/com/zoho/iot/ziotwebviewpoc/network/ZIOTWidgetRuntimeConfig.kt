package com.zoho.iot.ziotwebviewpoc.network

/**
 * Immutable configuration object mapped from the Sigma JSON.
 */
data class ZIOTWidgetRuntimeConfig(
    val appUUID: String,
    val version: String,
    val hashkey: String,
    val revision: String? = null,
    val widgetPath: String,
    val serviceOrigin: String,
    val contentHostPattern: String = "{{zappid}}.localzappscontents.com",
    val protocol: String = "https",
    val isDevMode: Boolean = false,
    val isLogEnabled: Boolean = false
)
