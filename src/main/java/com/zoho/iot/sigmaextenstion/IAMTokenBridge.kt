/*
 * Connects a WebView page to native token and live-data handling. JavaScript calls requestToken,
 * which returns the token cached in IOTDelegate.tokenValue right away and also starts a fetch
 * whose result is pushed into the page by deliverTokenToWebView. liveStreamControl passes page
 * messages to a native callback. deliverLiveMessageToWebView sends native live data back into the
 * page. Every callback and script injection is posted to the main looper through mainHandler, and
 * the shared token state lives in IOTDelegate.
 */
package com.zoho.iot.sigmaextenstion

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zoho.accounts.clientframework.IAMErrorCodes
import com.zoho.accounts.clientframework.IAMToken
import com.zoho.accounts.clientframework.IAMTokenCallback
import com.zoho.iot.IOTDelegate
import com.zoho.iot.utils.Log
import org.json.JSONObject

/**
 * WebView bridge functions
 */
class IAMTokenBridge (
    private val webViewProvider: () -> WebView?,
    // Invoked with live stream control messages sent by the WebView
    private val onLiveStreamControl: (String) -> Unit = {}
) {

    // Bound to the main looper so that page callbacks and evaluateJavascript run on the UI thread,
    // not on the thread that invokes the JavaScript interface.
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Receive live stream control signals from WebView.
     * The callback is invoked on the main thread.
     */
    @JavascriptInterface
    fun liveStreamControl(messageJson: String) {
        // The message string is passed on unchanged, and the call returns before the callback
        // runs.
        mainHandler.post {
            onLiveStreamControl(messageJson)
        }
    }

    /**
     * Called by WebView JS to request the OAuth Token.
     */
    @JavascriptInterface
    fun requestToken(): String? {

        // A null postReceive value later becomes an empty string in the injected script.
        return requestToken(null)
    }

    /**
     * Called by WebView JS to request the OAuth Token with optional postReceive value.
     */
    @JavascriptInterface
    fun requestToken(postReceiveValue: String?): String? {
        val clientSdk = IOTDelegate.clientSdk
        // When there is no current user, no fetch starts and only the cached token can come back.
        clientSdk.currentUser?.let { user ->
            clientSdk.getToken(
                user.portalId,
                object : IAMTokenCallback {
                    override fun onTokenFetchInitiated() {
                    }

                    override fun onTokenFetchComplete(iamToken: IAMToken?) {
                        // When the fetched token is null or empty, this callback stores nothing
                        // and sends nothing to the page.
                        if (!iamToken?.token.isNullOrEmpty()) {
                            iamToken?.let {
                                // token fetched successfully
                                IOTDelegate.tokenValue = it.token
                                // The whole IAMToken object is stored alongside its string, so
                                // other code reading IOTDelegate sees both.
                                IOTDelegate.clientToken = it
                                val tokenStr = it.token
                                if (tokenStr != null) {
                                     deliverTokenToWebView(tokenStr, postReceiveValue)
                                }
                            }

                        }
                    }

                    override fun onTokenFetchFailed(iamErrorCodes: IAMErrorCodes?) {
                        // The page still hears back: the cached token, or "" when there is none.
                        deliverTokenToWebView(IOTDelegate.tokenValue ?: "", postReceiveValue)
                    }
                }
            )
        }
        // The return value is whatever tokenValue holds when this line runs. The result of the
        // fetch above reaches the page only through deliverTokenToWebView.
        val cachedToken = IOTDelegate.tokenValue
        if (cachedToken.isNullOrEmpty() == false) {
            return cachedToken

        }
        // An empty cached string is reported to JavaScript as null, not as "".
        return null
    }

    /**
     * Delivers the token to the WebView using all known delivery methods.
     * The delivery is posted to the main thread.
     */
    internal fun deliverTokenToWebView(tokenStr: String, postReceiveValue: String?) {
        mainHandler.post {
            val webView = webViewProvider()
            // The provider can return null, for example after the view is gone; the delivery is
            // then dropped with only a log line.
            if (webView == null) {
                Log.e("AUTH_POC", "AUTH_POC: WebView reference is null or destroyed, cannot deliver token")
                return@post
            }


            // Safely escape the token string for injection into a JS string literal
            //  - Escape backslashes first, then quotes, then line breaks
            val jsToken = tokenStr
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")

            // This is escaped the same way as the token, so a value such as it's becomes it\'s
            // inside the single-quoted literal.
            val postReceiveJs = (postReceiveValue ?: "")
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
            Log.e("AUTH_POC", "AUTH_POC: WebView token Delivery")
            // Build a comprehensive script that tries every known delivery mechanism.
            val deliverScript = """
                (function() {
                    var tokenVal = '${jsToken}';
                    var valParam = '${postReceiveJs}';
                   
                    if (window.ZIOT && window.ZIOT.mobileSigmaUtils && typeof window.ZIOT.mobileSigmaUtils.receiveOauthToken === 'function') {
               
                        try { window.ZIOT.mobileSigmaUtils.receiveOauthToken(tokenVal, valParam); } catch(e) {}
                    }
                    if (window.ZIOT && window.ZIOT.utils && typeof window.ZIOT.utils.receiveOauthToken === 'function') {
                     
                        try { window.ZIOT.utils.receiveOauthToken(tokenVal, valParam); } catch(e) {}
                    }
                    if (typeof ZIOT !== "undefined" && ZIOT !== window.ZIOT && ZIOT.mobileSigmaUtils && typeof ZIOT.mobileSigmaUtils.receiveOauthToken === "function") {
                        
                        try { ZIOT.mobileSigmaUtils.receiveOauthToken(tokenVal, valParam); } catch(e) {}

                      }
                    
                    if (typeof receiveOauthToken === 'function') {
                      
                        try { receiveOauthToken(tokenVal); } catch(e) {}
                    }
                    if (typeof window.receiveOauthToken === 'function') {
                      
                        try { window.receiveOauthToken(tokenVal); } catch(e) {}
                    }
                    if (typeof tokenResolver === 'function') {
                      
                        try { tokenResolver(tokenVal); } catch(e) {}
                    }
                    if (typeof window.tokenResolver === 'function') {
                     
                        try { window.tokenResolver(tokenVal); } catch(e) {}
                    }
                })();
            """.trimIndent()


            // A null result callback means the script's return value is ignored.
            webView.evaluateJavascript(deliverScript,null
            )
        }
    }
    // Injects one live message into the page and hands it to
    // ZIOT.mobileSigmaUtils.receiveLiveData, after the page normalizes it there.
    fun deliverLiveMessageToWebView(messageJson: String) {
         mainHandler.post {
            val webView =  webViewProvider()

            if (webView == null) {
                Log.e("AUTH_POC", "WebView reference is null or destroyed")
                return@post
            }

             // JSONObject.quote turns the prefix into a JavaScript string literal. For example, if
             // APP_ID is 42 the prefix is IO_42_, so a pskey of IO_42_temp reaches the page as
             // temp.
             val inlinePskeyTransform = JSONObject.quote( "IO_" + IOTDelegate.appRoute?.APP_ID + "_")
            // The message is embedded as a quoted JSON string and parsed in the page, and a parse
            // failure only logs and returns. The key is taken from pskey, psKey or key, in that
            // order. The payload is the message field when present, otherwise the whole parsed
            // object.
            val script = """
    (function() {
        var liveMsgStr = ${JSONObject.quote(messageJson)};
        var liveData;

        try {
            liveData = JSON.parse(liveMsgStr);
        } catch (e) {
            console.error("Live data JSON parse failed:", e);
            return;
        }

        var pskeyVal = (liveData && (
            liveData.pskey ||
            liveData.psKey ||
            liveData.key
        )) || "";

        var payloadVal = (
            liveData && liveData.message !== undefined
        ) ? liveData.message : liveData;

        var prefix = $inlinePskeyTransform;

        if (pskeyVal && prefix) {
            pskeyVal = pskeyVal.startsWith(prefix)
                ? pskeyVal.substring(prefix.length)
                : pskeyVal;
        }

        var livePayload = {
            pskey: pskeyVal,
            message: payloadVal
        };

        console.log("Live payload:", JSON.stringify(livePayload));

        if (
            typeof ZIOT !== "undefined" &&
            ZIOT.mobileSigmaUtils &&
            typeof ZIOT.mobileSigmaUtils.receiveLiveData === "function"
        ) {
            ZIOT.mobileSigmaUtils.receiveLiveData(livePayload);
        } else {
            console.error(
                "ZIOT.mobileSigmaUtils.receiveLiveData is unavailable",
                typeof ZIOT,
                typeof ZIOT !== "undefined" ? Object.keys(ZIOT) : []
            );
        }
    })();
""".trimIndent()

             Log.d("AUTH_Live", "Delivering live message to WebView")

            // Nothing is read back from this script.
            webView.evaluateJavascript(
                script,
                null
            )
        }
    }

}
