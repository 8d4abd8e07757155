package com.zoho.iot.ziotwebviewpoc.ui

import android.webkit.WebView

/**
 * Visible only in this file; webView stays null until assigned, so readers must null-check it.
 */
private class WebViewHolder(var webView: WebView? = null)
