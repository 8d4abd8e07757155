/*
 * Shows a web extension page inside a Compose screen. A single WebView is loaded with an HTML
 * document built from bundled assets plus extension JSON, and it is loaded again when the view
 * model delivers new JSON. A token fetch runs once when the screen opens and records whether it
 * succeeded. WebView console messages are matched against fixed marker strings to set flags in a
 * diagnostic status object one by one. Page progress and errors, from both the WebView and the
 * view model's load state, drive a progress bar and an error text shown over the page; state
 * changes caused by WebView callbacks are posted to a main-looper Handler.
 */
package com.zoho.iot.ziotwebviewpoc.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zoho.accounts.zohoaccounts.IAMErrorCodes
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.accounts.zohoaccounts.IAMToken
import com.zoho.accounts.zohoaccounts.IAMTokenCallback
import com.zoho.iot.sigmaextenstion.SigmaFormContract
import com.zoho.iot.sigmaextenstion.SigmaFormViewModel
import com.zoho.iot.utils.Log
import com.zoho.iot.ziotwebviewpoc.web.ZIOTJavaScriptBridge

private const val TAG = "ZIOT-POC"
/**
 * Used as the base URL for every loadDataWithBaseURL call, and it is the only origin that
 * onPermissionRequest can ever grant camera or microphone access to.
 */
private const val DEFAULT_SERVICE_ORIGIN = "https://app.service.example"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZIOTWebViewScreen(
    sigmaFormId: String,
    modifier: Modifier = Modifier,
    title: String = "ZIOT Extension",
    rawExtensionJson: String = "",
    onBack: (() -> Unit)? = null,
    viewModel: SigmaFormViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on sigmaFormId, so the load event is sent again only when the id changes; a blank id
    // sends nothing, and the page then depends on the rawExtensionJson parameter alone.
    LaunchedEffect(sigmaFormId) {
        if (sigmaFormId.isNotBlank()) {
            viewModel.setEvent(SigmaFormContract.Event.LoadSigmaForm(sigmaFormId))
        }
    }

    val context = LocalContext.current
    // Remembered so the same Handler lives across recompositions; every callback posted through it
    // runs on the main looper, where the Compose state below is written.
    val handler = remember { Handler(Looper.getMainLooper()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Shares the live WebView between the factory, the reload effect and the JavaScript bridge.
    // The factory and update set it, and onRelease clears it to null, so readers never get a
    // destroyed view.
    val holder = remember { WebViewHolder() }

    // ── Diagnostic state ──────────────────────────────────────────────────────
    var pocState by remember { mutableStateOf(Phase1StatusState()) }

    // ── SDK Initialization ──────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        Log.d(TAG, "[POC] SDK initialization START")
        initializeNativeZiotSdk(context) { success ->
            if (success) {
                Log.d(TAG, "[POC] SDK initialization SUCCESS")
            } else {
                Log.d(TAG, "[POC] SDK initialization FAILURE")
            }
            // Copies whatever the state holds when the result arrives, so flags already set from
            // console messages are kept.
            pocState = pocState.copy(nativeSdkInitialized = success)
        }
    }

    // ── WebView Load trigger for Dynamic Updates ────────────────────────────────
    LaunchedEffect(uiState.rawExtensionJson) {
        // JSON from the view model wins and the parameter is the fallback; for example, a blank
        // uiState value with a non-blank parameter loads the parameter's JSON.
        val activeJson = uiState.rawExtensionJson.ifBlank { rawExtensionJson }
        val currentWebView = holder.webView
        // Does nothing while no WebView exists yet; in that case the factory's own first load
        // below covers the current JSON.
        if (activeJson.isNotBlank() && currentWebView != null) {
            Log.d(TAG, "[POC] Loading dynamic extension HTML into WebView")
            currentWebView.loadDataWithBaseURL(DEFAULT_SERVICE_ORIGIN, preparePhase1HostHtml(context, activeJson), "text/html", "UTF-8", null)
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(text = uiState.title.ifBlank { title }) },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The factory runs once per WebView instance, and update only refreshes the holder on
            // later recompositions.
            AndroidView(
                factory = { ctx ->
                    Log.d(TAG, "[POC] WebView initialization")
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        configureWebViewSettings(this)
                        // The bridge gets a lambda instead of the view, so it reads the holder at
                        // call time and sees null after release.
                        addJavascriptInterface(ZIOTJavaScriptBridge({ holder.webView }), "AndroidZIOT")
                        webChromeClient = object : WebChromeClient() {
                            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                                if (consoleMessage != null) {
                                    val msg = consoleMessage.message()
                                    Log.d(TAG, "[JS] $msg")
                                    // Each check is a plain substring test and is independent of
                                    // the others, so one message can set several flags. Flags only
                                    // ever move from false to true, and the order of posting keeps
                                    // the state writes in the order the messages arrived.
                                    handler.post {
                                        if (msg.contains("[SIGMA] ZFramework loaded"))   pocState = pocState.copy(zFrameworkLoaded = true)
                                        if (msg.contains("[SIGMA] Bootstrap COMPLETE"))  pocState = pocState.copy(zAppBootstrapSuccess = true)
                                        if (msg.contains("[SIGMA] LoadExtension COMPLETE")) pocState = pocState.copy(loadExtensionSuccess = true)
                                        if (msg.contains("[SIGMA] LoadWidget START"))    pocState = pocState.copy(loadWidgetSuccess = true)
                                        if (msg.contains("[SIGMA] iframe returned = true")) pocState = pocState.copy(widgetIframeCreated = true)
                                        if (msg.contains("[SIGMA] iframe ONLOAD"))      pocState = pocState.copy(widgetLoaded = true)
                                        // Either side of the registration exchange, the received
                                        // message or the sent response, counts as registered.
                                        if (msg.contains("Widget registration received") || msg.contains("Registration response sent")) {
                                            pocState = pocState.copy(widgetRegistered = true)
                                        }
                                        // The final marker sets two flags at once, so
                                        // phase1Completed becomes true only after one of these two
                                        // messages is logged.
                                        if (msg.contains("SDK is now READY") || msg.contains("SDK initialization completed")) {
                                            pocState = pocState.copy(metaCommunicationSuccess = true, phase1Completed = true)
                                        }
                                    }
                                }
                                // Returns the default result, so the message keeps its normal
                                // handling after it has been logged here.
                                return super.onConsoleMessage(consoleMessage)
                            }
                            override fun onPermissionRequest(request: PermissionRequest?) {
                                if (request == null) return
                                // Only the host page gets the camera and microphone, and only while the
                                // app holds their permissions; any other request is denied.
                                val devicePermissions = mapOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA, PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO)
                                // Example: origin "…/" is trimmed to match DEFAULT_SERVICE_ORIGIN,
                                // and the resources [VIDEO_CAPTURE] with CAMERA granted give
                                // allowed = true. Any resource outside the map gives null, which
                                // is not == true, so the request is denied. An empty resources
                                // array makes all() true.
                                val allowed = request.origin?.toString()?.trimEnd('/') == DEFAULT_SERVICE_ORIGIN && request.resources.all {
                                    devicePermissions[it]?.let { p -> context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED } == true
                                }
                                // The grant or deny is posted to the main handler; every request
                                // ends with exactly one of the two calls.
                                handler.post { if (allowed) request.grant(request.resources) else request.deny() }
                            }
                        }

                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                Log.d(TAG, "[POC] Host page loaded: $url")
                                // Each new page start clears any earlier error, so a reload
                                // removes the old error text.
                                handler.post { isLoading = true; errorMessage = null }
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                Log.d(TAG, "[POC] Host page finished: $url")
                                // Flushes cookies after each finished page so those the page set
                                // are written to storage.
                                handler.post { 
                                    isLoading = false 
                                    // Ensure cookies are synced
                                    CookieManager.getInstance().flush()
                                }
                            }

                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                // Only main-frame failures show an error, in the form
                                // "<description> (Code <errorCode>)"; failed subresources leave
                                // the page state unchanged.
                                handler.post { if (request?.isForMainFrame == true) { isLoading = false; errorMessage = "${error?.description} (Code ${error?.errorCode})" } }
                            }
                        }
                        
                        holder.webView = this
                        handler.post {
                            // The guard skips a redundant copy when a later factory call runs;
                            // copy keeps every other flag as it is.
                            if (!pocState.webViewInitialized) pocState = pocState.copy(webViewInitialized = true, bridgeInitialized = true)
                        }
                        
                        // Reads uiState at the moment the factory runs; later JSON changes arrive
                        // through the LaunchedEffect above.
                        val activeJson = uiState.rawExtensionJson.ifBlank { rawExtensionJson }
                        loadDataWithBaseURL(DEFAULT_SERVICE_ORIGIN, preparePhase1HostHtml(context, activeJson), "text/html", "UTF-8", null)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { webView ->
                    webView.stopLoading(); webView.clearHistory(); webView.removeAllViews(); webView.destroy(); holder.webView = null
                },
                update = { holder.webView = it }
            )

            // The bar shows while either the WebView page or the form details are loading.
            if (isLoading || uiState.loadState is SigmaFormContract.SigmaFormLoadState.FetchingDetails) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }

            if (errorMessage != null || uiState.loadState is SigmaFormContract.SigmaFormLoadState.Error) {
                // The WebView's own error takes precedence over the view model's error message
                // when both are present.
                val errorMsg = errorMessage ?: (uiState.loadState as? SigmaFormContract.SigmaFormLoadState.Error)?.message
                Text("Page Error: $errorMsg", modifier = Modifier.align(Alignment.Center).padding(16.dp), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════════
//  SDK INIT
// ══════════════════════════════════════════════════════════════════════════════

private fun initializeNativeZiotSdk(context: Context, onResult: (Boolean) -> Unit) {
    val mainHandler = Handler(Looper.getMainLooper())
    try {
        // The result is delivered only through the token callbacks or the catch. If getInstance or
        // getToken throws synchronously, the outcome is reported as failure.
        IAMOAuth2SDK.getInstance(context.applicationContext)
            .getToken(object : IAMTokenCallback() {
                // Start of the fetch needs no action; only completion or failure reports a result.
                override fun onTokenFetchInitiated() {}
                override fun onTokenFetchComplete(iamToken: IAMToken) { safeResult(onResult, mainHandler, true) }
                override fun onTokenFetchFailed(errorCode: IAMErrorCodes) { safeResult(onResult, mainHandler, false) }
            })
    } catch (e: Exception) { safeResult(onResult, mainHandler, false) }
}

private fun safeResult(callback: (Boolean) -> Unit, handler: Handler, success: Boolean) {
    // Runs the callback inline when already on the main looper and posts it otherwise, so onResult
    // always runs on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) callback(success) else handler.post { callback(success) }
}

fun preparePhase1HostHtml(context: Context, rawExtensionJson: String = ""): String {
    // A missing or unreadable asset gives an empty string, so the page is still built, just with
    // an empty script block in that slot.
    fun read(file: String) = try { context.assets.open(file).bufferedReader().use { it.readText() } } catch (e: Exception) { "" }

    val zFramework = read("ZFramework.js")
    val internalFramework = read("internal_framework.js")
    val adapter = read("ziot-android-adapter.js")
    val indexHtml = read("index.html")

    // Inject the extension data into the page as a global before the adapter script
    val injectScript = if (rawExtensionJson.isNotBlank()) {
        "<script>\nwindow.__DYNAMIC_SIGMA_EXTENSION_DATA__ = $rawExtensionJson;\n</script>\n<script>\n$adapter\n</script>"
    } else {
        // The adapter is injected even without extension data
        "<script>\n$adapter\n</script>"
    }

    // Each replace matches its script tag character for character; a tag written any other way in
    // index.html is left as it is. Both framework tag forms receive the same ZFramework source.
    // The optional data global and the adapter are placed right after the internal framework, so
    // they run after it. The JSON is pasted in raw as a JavaScript expression, so it must be a
    // valid literal.
    return indexHtml
        .replace("<script src=\"ZFramework.js\"></script>", "<script>\n$zFramework\n</script>")
        .replace("<script src=\"javascript/tp-bundles/sigma-framework.js\"></script>", "<script>\n$zFramework\n</script>")
        .replace("<script src=\"internal_framework.js\"></script>", "<script>\n$internalFramework\n</script>\n$injectScript")
}

private fun configureWebViewSettings(webView: WebView) {
    // CookieManager is a process-wide singleton, so setAcceptCookie applies to every WebView;
    // third-party cookie acceptance is set only for this view.
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setAcceptThirdPartyCookies(webView, true)
    }
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        allowFileAccess = true
        allowContentAccess = true
        // Lets page media start without a user tap.
        mediaPlaybackRequiresUserGesture = false
        // Together with useWideViewPort, the page's viewport meta tag is honored, and a page
        // without one is zoomed out to fit the screen width.
        loadWithOverviewMode = true
        useWideViewPort = true
        // Subresources loaded over HTTP are blocked on pages served over HTTPS.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
}
