/*
 * Shared setup for the sigma screen tests. SigmaTestSession starts a StubBackend server, writes a
 * signed-in client session into Prefs, and builds SigmaFormViewModel through a ViewModelStore it
 * owns. The extension functions on the compose rule poll the main looper and find the screen's
 * WebView. Each test builds one session and closes it afterwards.
 */
package com.zoho.iot.sigmaextenstion

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.networkutils.ktor.ApiRepository
import com.zoho.iot.stubserver.StubBackend
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * A signed-in client-portal session against the backend stand-in, and the view model that the
 * app's start creates for the sigma screens. [close] clears the view model and stops the server.
 */
class SigmaTestSession {
    /**
     * Started first, since the init block stores its URL as the domain.
     */
    val backend = StubBackend().start()
    private val store = ViewModelStore()

    /**
     * Properties and init run in declaration order, so these Prefs are set before viewModel and
     * its ApiRepository are built.
     */
    init {
        val app = RuntimeEnvironment.getApplication()
        Prefs.init(app)
        Prefs.putString("domainurl", backend.url)
        // App id 77 is what gives the IO_77_ prefix seen in the pub/sub keys.
        Prefs.putString("appid", "77")
        Prefs.putString("loginuser", "client")
        Prefs.putString("client_portal_id", "portal-7001")
        Prefs.putString("client_token", "client-oauth-token-1")
        Prefs.putBoolean("refreshed", false)
        IOTDelegate.init(app)
        // Cleared so no token cached by an earlier test is used.
        IOTDelegate.tokenValue = null
    }

    val viewModel: SigmaFormViewModel =
        ViewModelProvider(store, viewModelFactory { initializer { SigmaFormViewModel(ApiRepository()) } })[SigmaFormViewModel::class.java]

    /**
     * Counts details fetches for one id; tests use it to detect retries and reloads.
     */
    fun detailsRequests(id: String) = backend.requests.count { it.path == "/api/v1/sigma_extensions/$id" }

    fun close() {
        // Clearing the store ends the view model before the server it calls is stopped.
        store.clear()
        backend.stop()
    }
}

/** Waits (running the main looper) until [check] holds. */
fun AndroidComposeTestRule<*, ComponentActivity>.waitFor(check: () -> Boolean) =
    waitUntil(10_000) {
        // Idling the main looper on every poll lets posted work run; otherwise waitUntil could
        // time out while callbacks sit in the queue.
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

/**
 * Walks the activity's view tree depth-first and returns the first WebView, or null if the screen
 * shows none.
 */
fun AndroidComposeTestRule<*, ComponentActivity>.webViewOrNull(): WebView? = activity.window.decorView.findWebView()

/**
 * Throws if no WebView is shown; use webViewOrNull when a WebView may be absent.
 */
fun AndroidComposeTestRule<*, ComponentActivity>.shadowWebView(): ShadowWebView = shadowOf(webViewOrNull()!!)

private fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> children.firstNotNullOfOrNull { it.findWebView() }
    else -> null
}
