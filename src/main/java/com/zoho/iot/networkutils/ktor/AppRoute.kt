/*
 * Builds the app's server addresses from one base URL, by default the one stored under Prefs
 * "domainurl". Every address is a getter, so each one follows later assignments to appUrl.
 */
package com.zoho.iot.networkutils.ktor

import com.pixplicity.easyprefs.library.Prefs

/**
 * The app's routes on one domain. `AppRoute()` takes the domain from the setting Prefs "domainurl",
 * so a run points the app at whatever server that setting names.
 */
class AppRoute(var appUrl: String = Prefs.getString("domainurl")) {
    val APP_URL: String get() = appUrl

    /** The org's app id; WMS keys are "IO_<APP_ID>_<pskey>". */
    val APP_ID: String get() = Prefs.getString("appid")

    /** WMS is served from the app's domain. */
    val WMS_DOMAIN_URL: String get() = appUrl
    /**
     * The path is appended to the base as is: base "B" gives "B/wms/pubsub", so a base ending in
     * "/" yields a double slash.
     */
    val WMS_PUB_SUB_URL: String get() = "$WMS_DOMAIN_URL/wms/pubsub"
    val WMS_ENDPOINT: String = "subscribe"

    override fun toString(): String = "AppRoute(appUrl=$appUrl)"
}
