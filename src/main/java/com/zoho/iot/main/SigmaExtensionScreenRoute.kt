package com.zoho.iot.main

import kotlinx.serialization.Serializable

// Type-safe route of the sigma extension screen.
@Serializable
data class SigmaExtensionScreenRoute(
    val scEntityId: String,
    val scProductId: String,
    val fullScreen: Boolean,
    val isMobile: Boolean,
)
