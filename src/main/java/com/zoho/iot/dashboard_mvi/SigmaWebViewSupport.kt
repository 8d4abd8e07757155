/*
 * Keeps sigma widget WebViews alive across recomposition and loads widget pages with the app's
 * auth headers.
 */
package com.zoho.iot.dashboard_mvi

import android.webkit.WebView
import com.zoho.iot.IOTDelegate
import com.zoho.iot.networkutils.ktor.fetchFreshToken

// Sigma widget WebViews kept by "<extension id>_<query hash>", so that a widget that leaves and
// re-enters composition (a scrolled dashboard list) shows its loaded page again instead of reloading.
object SigmaWebViewCache {
    /**
     * This is a plain HashMap, so it is only used from one thread: the main thread, where the
     * WebViews themselves live.
     */
    private val views = HashMap<String, WebView>()

    fun contains(key: String): Boolean = views.containsKey(key)

    fun get(key: String): WebView? = views[key]

    fun put(key: String, view: WebView) {
        views[key] = view
    }
}

// The widget left composition: its cached view is paused until the factory resumes it.
fun SigmaWebViewOnDispose(key: String) {
    // The view is only paused. It stays in the cache with its page, ready to be fetched again by
    // key.
    SigmaWebViewCache.get(key)?.onPause()
}

// Loads a widget page with the signed-in user's OAuth header, as the auth screen does; with no token
// held yet one is fetched first, and when none can be had the page is loaded without it.
suspend fun SigmaWebViewLoad(url: String, view: WebView) {
    // X-AccessFrom is always sent, whether or not a token is found.
    val headers = mutableMapOf("X-AccessFrom" to "Android")
    // A blank held token counts as none. fetchFreshToken suspends, which is why this function is
    // itself suspend.
    val token = IOTDelegate.tokenValue?.takeIf { it.isNotBlank() } ?: fetchFreshToken()
    // When the fetched token is also blank, no Authorization header is added.
    token.takeIf { it.isNotBlank() }?.let { headers["Authorization"] = "Zoho-oauthtoken $it" }
    // WebView calls belong on the main thread, so this must run in a coroutine on that dispatcher.
    view.loadUrl(url, headers)
}
