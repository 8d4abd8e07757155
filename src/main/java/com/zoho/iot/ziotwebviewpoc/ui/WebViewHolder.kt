package com.zoho.iot.ziotwebviewpoc.ui

import android.webkit.WebView

/**
 * Visible in this module; webView stays null until assigned, so readers must null-check it.
 */
internal class WebViewHolder(var webView: WebView? = null)
