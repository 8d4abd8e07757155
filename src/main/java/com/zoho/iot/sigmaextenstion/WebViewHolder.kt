/*
 * Holds a nullable, reassignable WebView reference, so readers must handle null.
 */
package com.zoho.iot.sigmaextenstion

import android.webkit.WebView

class WebViewHolder(var webView: WebView? = null)
