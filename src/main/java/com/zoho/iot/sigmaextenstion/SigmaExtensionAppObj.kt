/*
 * Holds an extension app's identifiers, version data, name and modules. Every field is nullable
 * and defaults to null, so partial data can be constructed.
 */
package com.zoho.iot.sigmaextenstion

data class SigmaExtensionAppObj(
    val id: String? = null,
    val appId: String? = null,
    val version: String? = null,
    val revision: String? = null,
    val zappid: String? = null,
    val appUUID: String? = null,
    val hashkey: String? = null,
    val appName: String? = null,
    val serviceName: String? = null,
    val modules: SigmaExtensionModules? = null,
)
