/*
 * Turns a Sigma JSON document into a runtime config and then into a widget URL.
 * parseConfigFromSigmaJson reads the app fields and falls back to defaults wherever a key is
 * missing. buildWidgetUrl then joins protocol, host, versioned directory, widget path and query
 * string. The object keeps no state between calls.
 */
package com.zoho.iot.ziotwebviewpoc.network

import android.net.Uri
import org.json.JSONObject

object ZIOTWidgetUrlBuilder {

    /**
     * Compiles the final, routed URL from the configuration schema.
     */
    fun buildWidgetUrl(config: ZIOTWidgetRuntimeConfig): String {
        // Compute base route containing placeholders
        val firstSegment = if (config.appUUID.contains("-")) {
            "/appfiles/v2/{{zappid}}/{{version}}/{{hashkey}}"
        } else {
            "/appfiles/{{zappid}}/{{version}}/{{hashkey}}"
        }

        // A revision adds one more directory only when it is non-blank. For example, appUUID
        // "a-b", version "2", hashkey "h" and revision "r" give "/appfiles/v2/a-b/2/h/r". The
        // hyphen in the UUID selects the v2 form.
        val baseDir = if (!config.revision.isNullOrBlank()) {
            "$firstSegment/{{revision}}"
        } else {
            firstSegment
        }

        // Resolve Host
        val hostRoute = config.contentHostPattern.replace("{{zappid}}", config.appUUID)

        // Interpolate parameters into directory
        val resolvedBaseDir = baseDir
            .replace("{{zappid}}", config.appUUID)
            .replace("{{version}}", config.version)
            .replace("{{hashkey}}", config.hashkey)
            .replace("{{revision}}", config.revision ?: "")

        // Resolve relative widget path ensuring strict leading slash
        val safeWidgetPath = if (config.widgetPath.startsWith("/")) config.widgetPath else "/${config.widgetPath}"

        // Construct raw URL chunks
        var rawPath = "${config.protocol}://$hostRoute$resolvedBaseDir$safeWidgetPath"

        // Append initialization parameters
        val queryParams = mutableListOf<String>()
        queryParams.add("serviceOrigin=${Uri.encode(config.serviceOrigin)}")

        if (config.isDevMode) {
            queryParams.add("isDevMode=true")
        }
        if (config.isLogEnabled) {
            queryParams.add("isLogEnabled=true")
        }

        val queryString = queryParams.joinToString("&")
        // A widget path taken from JSON may already carry its own query, in which case the new
        // parameters are joined with "&" instead of "?".
        if (rawPath.contains("?")) {
            rawPath = "$rawPath&$queryString"
        } else {
            rawPath = "$rawPath?$queryString"
        }

        return rawPath
    }

    /**
     * Supports extracting targeting variables directly from the global Sigma schema
     * OR from the sigma_extensions wrapper.
     */
    fun parseConfigFromSigmaJson(
        sigmaJson: JSONObject,
        serviceOrigin: String,
        contentHostPattern: String = "{{zappid}}.localzappscontents.com",
    ): ZIOTWidgetRuntimeConfig {
        // Use the sigma_extensions wrapper when present, otherwise the root
        val targetObj = if (sigmaJson.has("sigma_extensions")) {
            // If the key exists but is not an object, optJSONObject returns null and the root is
            // used instead.
            sigmaJson.optJSONObject("sigma_extensions") ?: sigmaJson
        } else {
            sigmaJson
        }

        // Missing containers become empty objects, so the lookups below return their defaults
        // instead of throwing.
        val extensionMeta = targetObj.optJSONObject("extension_meta") ?: JSONObject()
        val appObj = extensionMeta.optJSONObject("appObj") ?: JSONObject()

        // appUUID falls back to zappid
        val appUUID = appObj.optString("appUUID", appObj.optString("zappid", ""))
        val version = appObj.optString("version", "1.0")
        val hashkey = appObj.optString("hashkey", "")
        // Revision is null only when the key is absent. An empty value is kept here, but
        // buildWidgetUrl treats a blank revision as absent.
        val revision = if (appObj.has("revision")) appObj.optString("revision") else null

        // Extract inner module widget route
        val modules = appObj.optJSONObject("modules") ?: JSONObject()
        val widgetsArr = modules.optJSONArray("widgets")
        // Only the first widget entry is used; any further entries are ignored.
        val primaryWidget = if (widgetsArr != null && widgetsArr.length() > 0) {
            widgetsArr.getJSONObject(0)
        } else {
            JSONObject()
        }

        val widgetPath = primaryWidget.optString("url", "/app/widget.html")

        // protocol, isDevMode and isLogEnabled keep their defaults, so URLs built from this config
        // use https and carry no dev or log flags.
        return ZIOTWidgetRuntimeConfig(
            appUUID = appUUID,
            version = version,
            hashkey = hashkey,
            revision = revision,
            widgetPath = widgetPath,
            serviceOrigin = serviceOrigin,
            contentHostPattern = contentHostPattern,
        )
    }
}
