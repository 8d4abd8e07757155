/*
 * Exposes methods that page JavaScript calls through a WebView JavaScript interface. Some methods
 * log API requests and live-subscription requests, and others run GET requests natively. The
 * logging methods parse the request JSON into fixed-format Log.d entries, falling back to the raw
 * string when parsing fails. executeGetRequest first logs the request, then resolves the id, URL,
 * method and query parameters, hands the call to the repository, and wraps the outcome in a JSON
 * envelope. deliverNativeApiResponse posts that envelope to the main thread and passes it to
 * window.__ZIOTNativeApiResponse when the page defines it.
 */
package com.zoho.iot.ziotwebviewpoc.web

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zoho.iot.utils.Log
import com.zoho.iot.ziotwebviewpoc.network.ZIOTRepository
import com.zoho.iot.ziotwebviewpoc.network.ZIOTRepositoryImpl
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private const val TAG_API = "ZIOT_API_CAPTURE"
private const val TAG_LIVE = "ZIOT_LIVE_CAPTURE"
private const val TAG_BRIDGE = "ZIOT-BRIDGE"

/**
 * The WebView is fetched from the provider at delivery time, so a null result drops the response
 * silently.
 */
class ZIOTJavaScriptBridge(
    private val webViewProvider: () -> WebView?,
    private val repository: ZIOTRepository = ZIOTRepositoryImpl()
) {
    /**
     * Bound to the main looper because JavascriptInterface methods run on a background thread,
     * while evaluateJavascript must run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun captureApiRequest(requestJson: String) {
        try {
            // A body that is not a JSON object throws here, and the catch logs the raw text
            // instead.
            val json = JSONObject(requestJson)

            val eventType = json.optString("event_type", "requestapiconnection")
            val promiseId = json.optString("promiseID", "N/A")
            val extensionId = json.optString("extension_id", "N/A")

            val options = json.optJSONObject("options") ?: JSONObject()

            // Keys inside "options" win, and missing ones fall back to the top-level key and then
            // to "N/A" or "GET"; for example {"url":"a","options":{}} logs Target URL a.
            val url = options.optString("url", json.optString("url", "N/A"))
            val method = options.optString("method", json.optString("method", "GET"))
            val connectionName = options.optString("connection_name", "N/A")
            // optJSONObject gives null for absent or non-object values, so those fields log as
            // "{}".
            val headers = options.optJSONObject("headers")?.toString() ?: "{}"
            val payload = options.optJSONObject("payload")?.toString() ?: "{}"
            val params = options.optJSONObject("params")?.toString() ?: "{}"

            val topLevelPayload = json.optJSONObject("requestPayload")

            val logMessage = buildString {
                appendLine("----------------------------")
                appendLine("Event Type      : $eventType")
                appendLine("Promise ID      : $promiseId")
                appendLine("Extension ID    : $extensionId")
                appendLine("Target URL      : $url")
                appendLine("HTTP Method     : $method")
                appendLine("Connection Name : $connectionName")
                appendLine("Headers         : $headers")
                appendLine("Params          : $params")
                appendLine("Payload         : $payload")
                if (topLevelPayload != null) {
                    appendLine("Request Payload : $topLevelPayload")
                }
                appendLine("----------------------------")
            }

            Log.d(TAG_API, logMessage)

        } catch (e: Exception) {
            Log.d(TAG_API, "Captured Raw API Request:\n$requestJson")
        }
    }

    @JavascriptInterface
    fun captureLiveRequest(requestJson: String) {
        try {
            val json = JSONObject(requestJson)

            val eventType = json.optString("eventType", "subscribeToLive")
            val extensionId = json.optString("extensionId", "N/A")
            // optString turns a JSON array value into its JSON text, so ["k1"] logs as that text.
            val pskeys = json.optString("pskeys", "[]")
            val subscriberKey = json.optString("subscriberKey", "N/A")
            val widgetUniqueId = json.optString("widgetUniqueId", "N/A")

            // trimIndent strips the shared leading indentation so the block logs flush left.
            val logMessage = """
                --------------------------------
                Event Type     : $eventType
                Extension ID   : $extensionId
                PSKeys         : $pskeys
                Subscriber Key : $subscriberKey
                Widget ID      : $widgetUniqueId
                --------------------------------
            """.trimIndent()

            Log.d(TAG_LIVE, logMessage)

        } catch (e: Exception) {
            Log.d(TAG_LIVE, "Captured Raw Live Request:\n$requestJson")
        }
    }

    @JavascriptInterface
    fun executeGetRequest(requestJson: String) {
        // Logging happens before parsing, so rejected or malformed requests are still captured.
        captureApiRequest(requestJson)
        try {
            val json = JSONObject(requestJson)

            // The id prefers "requestId", then "promiseID", and otherwise becomes ziot_req_
            // followed by the current time in milliseconds.
            val requestId = json.optString("requestId", json.optString("promiseID", "ziot_req_${System.currentTimeMillis()}"))

            // Request fields are read from "request", else from "options", else from the root
            // object itself.
            val requestJsonObj = json.optJSONObject("request") ?: json.optJSONObject("options") ?: json
            val url = requestJsonObj.optString("url", json.optString("url", ""))
            // The method falls back from "method" to "method_type" to the top-level "method",
            // defaulting to GET; uppercasing with Locale.ROOT makes "get" match without
            // locale-specific case rules.
            val method = requestJsonObj.optString("method", requestJsonObj.optString("method_type", json.optString("method", "GET"))).uppercase(Locale.ROOT)

            // Non-GET requests are answered with a status 400 envelope through the same delivery
            // path, so the page still gets a reply carrying its requestId.
            if (method != "GET") {
                Log.e(TAG_BRIDGE, "[ZIOT-BRIDGE] executeGetRequest error: Method is $method, expected GET")
                val errorResponse = JSONObject().apply {
                    put("requestId", requestId)
                    put("success", false)
                    put("status", 400)
                    put("error", JSONObject().apply {
                        put("message", "Only GET method is supported by executeGetRequest (received: $method)")
                    })
                }
                deliverNativeApiResponse(errorResponse.toString())
                return
            }

            val params = requestJsonObj.optJSONObject("parameters") ?: requestJsonObj.optJSONObject("params")
            var finalUrl = url

            // "parameters" takes precedence over "params", and an empty object adds nothing to the
            // URL.
            if (params != null && params.length() > 0) {
                val queryParams = mutableListOf<String>()
                val keys = params.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = params.optString(key)
                    // Each name and value is encoded, so spaces, '&', '=' and non-ASCII text arrive as sent.
                    queryParams.add("${Uri.encode(key)}=${Uri.encode(value)}")
                }
                if (queryParams.isNotEmpty()) {
                    val separator = if (finalUrl.contains("?")) "&" else "?"
                    finalUrl += separator + queryParams.joinToString("&")
                }
            }

            Log.d(TAG_BRIDGE, "[ZIOT-BRIDGE] executing GET API: id=$requestId, url=$finalUrl")

            // No body is sent, and the status in the envelope is derived only from the success
            // flag, as 200 or 500.
            repository.executeApiRequest(
                method,
                finalUrl,
                null
            ) { success, responseBody ->
                val responseJson = JSONObject().apply {
                    put("requestId", requestId)
                    put("success", success)
                    put("status", if (success) 200 else 500)
                    if (success) {
                        try {
                            // Check if responseBody is a valid JSON object or array
                            put("response", JSONObject(responseBody))
                        } catch (ex1: Exception) {
                            // If the body is not an object, an array is tried, and otherwise the
                            // plain text is stored as it is.
                            try {
                                put("response", JSONArray(responseBody))
                            } catch (ex2: Exception) {
                                put("response", responseBody)
                            }
                        }
                    } else {
                        put("error", JSONObject().apply {
                            put("message", responseBody)
                            put("status", 500)
                        })
                    }
                }
                deliverNativeApiResponse(responseJson.toString())
            }
        } catch (e: Exception) {
            // Failures before the repository call are only logged, so the page receives no
            // envelope for that request.
            Log.e(TAG_BRIDGE, "[ZIOT-BRIDGE] Error parsing executeGetRequest: ${e.message}")
        }
    }

    @JavascriptInterface
    fun executeApiRequest(requestJson: String) {
        // Every call here goes through the GET-only path, so other methods get the 400 envelope.
        executeGetRequest(requestJson)
    }

    private fun deliverNativeApiResponse(responsePayloadJson: String) {
        mainHandler.post {
            val webView = webViewProvider() ?: return@post
            // Backslashes are escaped first so the backslashes added for quotes and line breaks
            // are not doubled, which keeps the payload intact inside the single-quoted JavaScript
            // string.
            val escapedPayload = responsePayloadJson.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
            // The guard skips the call when the page has not registered the handler, so the
            // response is dropped without error.
            val script = "if (window.__ZIOTNativeApiResponse) { window.__ZIOTNativeApiResponse('$escapedPayload'); }"
            webView.evaluateJavascript(script, null)
        }
    }

    @JavascriptInterface
    fun logApiRequest(requestJson: String) {
        // Only logs; no request is executed.
        captureApiRequest(requestJson)
    }

    @JavascriptInterface
    fun logLiveRequest(requestJson: String) {
        captureLiveRequest(requestJson)
    }
}
