/*
 * Mirrors WebView page loading into a shared isLoading flag and lifecycle callbacks. A page start
 * sets the flag and calls onStarted. A finish clears it, writes cookies to storage and calls
 * onFinished. A main-frame failure clears it and reports a message through onError. HTTP and SSL
 * errors are only logged, and the SSL case keeps WebView's default response.
 */
package com.zoho.iot.sigmaextenstion

import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class SigmaExtensionWebViewClient(
    private val onStarted: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val onFinished: () -> Unit,
    private val onError: (String) -> Unit
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        onStarted()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        // Flush cookies to disk
        CookieManager.getInstance().flush()
        onFinished()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Handle only main frame errors for UI blocking state
        if (request?.isForMainFrame == true) {
            isLoading.value = false
            // Falls back to a fixed message when the error or its description is missing.
            // Subresource failures never reach this point, so they leave the flag and the UI
            // untouched.
            error?.description?.toString()?.let { onError(it) } ?: onError("Error loading extension")
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // HTTP errors are only logged
        Log.e("SigmaExtensionUi", "HTTP Error ${errorResponse?.statusCode} on ${request?.url}")
    }
    
    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        Log.e("SigmaExtensionUi", "SSL Error ${error?.primaryError} on ${error?.url}")
        // Default handling cancels the load
        super.onReceivedSslError(view, handler, error)
    }
}
