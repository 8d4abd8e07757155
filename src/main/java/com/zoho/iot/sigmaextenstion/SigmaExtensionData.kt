/*
 * Maps the backend's sigma extension JSON with Gson, using SerializedName where JSON keys are
 * snake case. Every parameter has a default, so Kotlin emits a no-argument constructor and Gson
 * leaves missing keys at those defaults.
 */
package com.zoho.iot.sigmaextenstion

import com.google.gson.annotations.SerializedName

/**
 * A sigma extension as the backend describes it. Its Gson JSON is what the pages receive as
 * __DYNAMIC_SIGMA_EXTENSION_DATA__, with the app object under extension_meta.appObj and the app's
 * appUUID also at the top level, where the live-message script names its channel by it.
 */
data class SigmaExtensionData(
    val id: String = "",
    val name: String? = null,
    @SerializedName("mobile_compatible") val mobileCompatible: Boolean = false,
    val appUUID: String? = null,
    @SerializedName("extension_meta") val extensionMeta: SigmaExtensionMeta? = null,
)

/**
 * Gson drops any extension_meta keys other than appObj.
 */
data class SigmaExtensionMeta(val appObj: SigmaExtensionAppObj? = null)

/** The extension's modules; each widget is reached by its url. */
data class SigmaExtensionModules(val widgets: List<SigmaExtensionWidget>? = null)

data class SigmaExtensionWidget(val url: String? = null)
