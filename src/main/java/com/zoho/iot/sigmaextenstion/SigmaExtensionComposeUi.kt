/*
 * Shows a Sigma form as an HTML page in a WebView inside a Compose screen. The view model is told
 * to load the form when `sigmaFormId` is not blank, and its `uiState` supplies the title, the
 * extension JSON and the load state. The inner composable builds the page from asset scripts with
 * the JSON inlined, loads it under a fixed base origin, and sends the page's start, finish and
 * error events back to the view model. Requests from the page for files, the camera or web
 * permissions go through activity-result launchers. The pending request for each is held in
 * remembered state shared with the chrome client. Back presses walk the WebView history first and
 * then arm a double-back exit.
 */
package com.zoho.iot.sigmaextenstion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zoho.iot.common.DoubleBackToExit
import com.zoho.iot.composeui.commonui.UnsupportedViewComposable
import com.zoho.iot.composeui.commonui.UnsupportedViewContainer
import com.zoho.iot.ziotwebviewpoc.web.ZIOTJavaScriptBridge

/**
 * Base URL for every `loadDataWithBaseURL` call, so the inlined page runs with this https origin
 * and not an opaque data origin.
 */
private const val DEFAULT_SERVICE_ORIGIN = "https://sigma-host.example"

private const val TAG = "SigmaExtensionUi"

/**
 * Screen entry point. The `title` parameter is used only as a fallback, and the default
 * `viewModel` comes from Hilt.
 */
@Composable
fun SigmaExtensionComposeUi(
    sigmaFormId: String,
    title: String = "",
    showTopBar: Boolean = true,
    isFromMenu: Boolean = false,
    onDrawerOpen: () -> Unit = {},
    onBack: () -> Unit = {},
    viewModel: SigmaFormViewModel = hiltViewModel(),
) {
    val state = viewModel.uiState.collectAsState()
    // This holder is separate from the one inside the content composable. It is filled and cleared
    // only through `onWebViewCreated`, and it is handed to the effect collector.
    val holder = remember { WebViewHolder() }

    // Keyed on the id, so a new id sends a new load event. A blank id sends nothing, and the view
    // model keeps whatever state it had.
    LaunchedEffect(sigmaFormId) {
        if (sigmaFormId.isNotBlank()) {
            viewModel.setEvent(SigmaFormContract.Event.LoadSigmaForm(sigmaFormId))
        }
    }

    // Keyed on Unit, so the collector is built once with the `onBack` and `holder` of the first
    // composition. Later changes to `onBack` are not seen by it.
    LaunchedEffect(Unit) {
        viewModel.uiEffect.collect(SigmaExtensionEffectCollector(onBack, holder))
    }

    Scaffold(
        topBar = {
            if (showTopBar) {
                // Zero window insets keep the bar from adding system-bar padding of its own.
                TopAppBar(
                    title = {
                        val shownTitle = state.value.title.ifEmpty { title }
                        Text(
                            text = shownTitle,
                            color = MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style =
                                MaterialTheme.typography.titleLarge.copy(
                                    fontSize = 20.sp,
                                ),
                        )
                    },
                    navigationIcon = {
                        if (isFromMenu) {
                            // `isFromMenu` picks which icon and callback appear: the drawer opener
                            // when true, back when false.
                            IconButton(onClick = onDrawerOpen) {
                                ComposableSingletonsSigmaExtensionComposeUi.openMenuIcon()
                            }
                        } else {
                            IconButton(onClick = onBack) { ComposableSingletonsSigmaExtensionComposeUi.backIcon() }
                        }
                    },
                    windowInsets = WindowInsets(0.dp),
                    colors =
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        ),
                )
            }
        },
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            // The WebView stays composed in every load state. The spinner, unsupported view and
            // error panel are declared after it in the same Box, so they draw on top of it.
            SigmaExtensionWebViewContentUi(
                rawExtensionJson = state.value.rawExtensionJson,
                onPageStarted = { viewModel.setEvent(SigmaFormContract.Event.OnPageStarted) },
                onPageFinished = { viewModel.setEvent(SigmaFormContract.Event.OnPageFinished) },
                onPageError = { errorDesc -> viewModel.setEvent(SigmaFormContract.Event.OnPageError(errorDesc)) },
                onWebViewCreated = { webView -> holder.webView = webView },
                modifier = Modifier.fillMaxSize(),
            )

            // Any load state not listed here draws no overlay and leaves the WebView visible.
            when (val loadState = state.value.loadState) {
                is SigmaFormContract.SigmaFormLoadState.FetchingDetails,
                is SigmaFormContract.SigmaFormLoadState.Loading,
                -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                is SigmaFormContract.SigmaFormLoadState.Unsupported -> {
                    // Support for unsupported form types
                    UnsupportedViewComposable(
                        Modifier.fillMaxSize().padding(horizontal = 4.dp),
                        "Mobile view isn't available",
                        "This Sigma page is available only in web view.",
                        UnsupportedViewContainer.Page,
                    )
                }
                is SigmaFormContract.SigmaFormLoadState.Error -> {
                    // Runs on every composition of this branch, so the same error can be logged
                    // more than once.
                    Log.e(TAG, "Error loading extension: ${loadState.message}")
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // An empty message from the view model falls back to the generic text.
                        val message = loadState.message.ifEmpty { "Something went wrong. Please try again." }
                        Text(
                            text = message,
                            modifier = Modifier.align(Alignment.Center).padding(16.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Retry only sends an event. When a non-blank `rawExtensionJson` later
                        // reaches the content composable, its keyed effect rebuilds and reloads
                        // the page.
                        TextButton(
                            onClick = { viewModel.setEvent(SigmaFormContract.Event.Retry) },
                            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                        ) {
                            ComposableSingletonsSigmaExtensionComposeUi.retryTextButtonContent(this)
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * Creates and owns the WebView, wires the bridges, clients and launchers into it, and reports the
 * view through `onWebViewCreated`. It reports a non-null view on creation and update, and null on
 * release.
 */
@Composable
private fun SigmaExtensionWebViewContentUi(
    rawExtensionJson: String,
    onPageStarted: () -> Unit,
    onPageFinished: () -> Unit,
    onPageError: (String) -> Unit,
    onWebViewCreated: (WebView?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Starts true, so the linear bar shows from the first frame. The same state object is passed
    // to the web view client.
    val isLoading = remember { mutableStateOf(true) }
    val holder = remember { WebViewHolder() }

    // The chrome client writes these when the page asks for a file. The file chooser result below
    // reads them and then resets them.
    val uploadCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }

    // Exactly one answer is given to the pending callback, then both values are cleared for the
    // next request. With RESULT_OK, a URI in the returned intent wins. If the returned intent has
    // no data, the prepared camera URI is used. Otherwise null is sent. A cancelled result also
    // answers null, so the WebView is not left waiting on the chooser.
    val fileChooserLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val callback = uploadCallback.value ?: return@rememberLauncherForActivityResult

            if (result.resultCode == Activity.RESULT_OK) {
                val resultUri = result.data?.data
                val uri = cameraUri.value

                when {
                    resultUri != null -> callback.onReceiveValue(arrayOf(resultUri))
                    uri != null -> callback.onReceiveValue(arrayOf(uri))
                    else -> callback.onReceiveValue(null)
                }
            } else {
                callback.onReceiveValue(null)
            }

            uploadCallback.value = null
            cameraUri.value = null
        }

    // The chrome client parks its intent here while the camera permission is being asked for.
    val pendingIntent = remember { mutableStateOf<Intent?>(null) }

    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted: Boolean ->
            val intent = pendingIntent.value
            // When granted, the parked intent runs as is. When denied and the intent is a chooser,
            // it runs without its initial intents. Any other denial, or a missing intent, answers
            // the upload callback with null.
            if (granted && intent != null) {
                fileChooserLauncher.launch(intent)
            } else if (intent?.action == Intent.ACTION_CHOOSER) {
                // Without the camera, the parked chooser still opens the picker for stored files.
                fileChooserLauncher.launch(intent.apply { removeExtra(Intent.EXTRA_INITIAL_INTENTS) })
            } else {
                uploadCallback.value?.onReceiveValue(null)
                uploadCallback.value = null
            }
            // Cleared on every branch, so a parked intent is never launched twice.
            pendingIntent.value = null
        }

    // Holds the WebView `PermissionRequest` while the matching Android permissions are being asked
    // for.
    val permissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    val multiLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { permissions: Map<String, Boolean> ->
            val allGranted = permissions.values.all { it }
            val request = permissionRequest.value
            if (request != null) {
                if (allGranted) {
                    // Grants every resource the page asked for, not only those whose Android
                    // permission was granted.
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
                permissionRequest.value = null
            }
        }

    // If HTML content arrives later (e.g. after retry), load it.
    LaunchedEffect(rawExtensionJson) {
        // Skips the load while the JSON is blank or no WebView exists yet. The factory does the
        // first load itself.
        if (rawExtensionJson.isNotBlank() && holder.webView != null) {
            Log.d(TAG, "Loading dynamic extension HTML into WebView")
            // Rebuilds the whole document, so new JSON replaces the page instead of being injected
            // into it.
            val html = prepareSigmaHostHtml(context, rawExtensionJson)
            holder.webView?.loadDataWithBaseURL(
                DEFAULT_SERVICE_ORIGIN,
                html,
                "text/html",
                "UTF-8",
                null,
            )
        }
    }

    // WebView Back handling
    val exitArmed =
        rememberSaveable {
            // Kept in saveable state, so an armed exit survives configuration changes.
            mutableStateOf(false)
        }
    // `DoubleBackToExit` is composed only while armed.
    if (exitArmed.value) {
        DoubleBackToExit()
    }

    // Always enabled, so this handler takes every back press while it is composed. Going back in
    // history disarms the exit; having no history arms it.
    BackHandler(enabled = true) {
        val webView = holder.webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            exitArmed.value = false
        } else {
            exitArmed.value = true
        }
    }

    Box(modifier = modifier) {
        // The factory runs once per WebView instance. `update` re-reports the same view to
        // `holder` and the caller on recompositions.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    // Settings and cookies are applied before any content loads.
                    configureSigmaWebViewSettings(this)

                    // Both bridges read `holder.webView` through a lambda instead of keeping the
                    // view. They see null after release. The page calls them through the globals
                    // `AndroidZIOT` and `Android`.
                    addJavascriptInterface(
                        ZIOTJavaScriptBridge({ holder.webView }),
                        "AndroidZIOT",
                    )
                    addJavascriptInterface(
                        IAMTokenBridge({ holder.webView }),
                        "Android",
                    )

                    // Gets the same launchers and state objects as the result callbacks above.
                    // This is how a file or permission request made by the page is matched with
                    // its result here.
                    webChromeClient =
                        SigmaExtensionWebChromeClient(
                            webCameraPermissionLauncher = multiLauncher,
                            context = context,
                            pendingWebPermissionRequest = permissionRequest,
                            fileChooserLauncher = fileChooserLauncher,
                            cameraPermissionLauncher = permissionLauncher,
                            fileUploadCallback = uploadCallback,
                            cameraImageUri = cameraUri,
                            pendingCameraIntent = pendingIntent,
                        )
                    // Receives `isLoading` along with the page callbacks that the outer screen
                    // turns into view model events.
                    webViewClient =
                        SigmaExtensionWebViewClient(
                            onStarted = onPageStarted,
                            isLoading = isLoading,
                            onFinished = onPageFinished,
                            onError = onPageError,
                        )

                    // Set before the first load, so the back handler and the JSON effect can reach
                    // the view.
                    holder.webView = this
                    onWebViewCreated(this)

                    // Loads the JSON present when the view is created. If it is still blank, the
                    // page gets only the adapter script, and the effect above reloads once JSON
                    // arrives.
                    val html = prepareSigmaHostHtml(context, rawExtensionJson)
                    loadDataWithBaseURL(
                        DEFAULT_SERVICE_ORIGIN,
                        html,
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { webView ->
                webView.stopLoading()
                webView.clearHistory()
                webView.removeAllViews()
                webView.destroy()
                holder.webView = null
                onWebViewCreated(null)
            },
            update = { webView ->
                holder.webView = webView
                onWebViewCreated(webView)
            },
        )

        // Drawn over the top edge of the WebView while `isLoading` is true.
        if (isLoading.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            )
        }
    }
}

/**
 * Builds one self-contained HTML string by inlining asset scripts into `index.html` through exact
 * string replacement. Any asset that fails to open becomes an empty string. A missing `index.html`
 * therefore gives an empty page, and a missing script asset gives an empty script block. Tags not
 * written exactly as below are left untouched.
 */
private fun prepareSigmaHostHtml(
    context: Context,
    rawExtensionJson: String = "",
): String {
    // Read local bundles from assets
    val zFramework =
        try {
            context.assets
                .open("ZFramework.js")
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            ""
        }
    val internalFramework =
        try {
            context.assets
                .open("internal_framework.js")
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            ""
        }
    val adapter =
        try {
            context.assets
                .open("ziot-android-adapter.js")
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            ""
        }
    val indexHtml =
        try {
            context.assets
                .open("index.html")
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            ""
        }
    val dataScript =
        if (rawExtensionJson.isNotBlank()) {
            "<script>\nwindow.__DYNAMIC_SIGMA_EXTENSION_DATA__ = ${escapeJsonForInlineScript(rawExtensionJson)};\n</script>\n<script>\n$adapter\n</script>"
        } else {
            "<script>\n$adapter\n</script>"
        }

    // Replace the script tags in index.html with the actual script contents
    return indexHtml
        .replace(
            "<script src=\"ZFramework.js\"></script>",
            "<script>\n$zFramework\n</script>",
        ).replace(
            "<script src=\"javascript/tp-bundles/sigma-framework.js\"></script>",
            "<script>\n$zFramework\n</script>",
        ).replace(
            "<script src=\"internal_framework.js\"></script>",
            "<script>\n$internalFramework\n</script>\n$dataScript",
        )
}

// In valid JSON '<' only occurs inside string literals, where "\u003c" denotes the same character
// and keeps sequences such as "</script>" or "<!--" from ending the surrounding script element.
private fun escapeJsonForInlineScript(json: String): String = json.replace("<", "\\u003c")

/**
 * Accepts cookies, including third-party cookies for this WebView. Enables JavaScript, DOM storage
 * and file and content access. Allows media to play without a user gesture, and blocks mixed
 * content.
 */
@Suppress("deprecation")
private fun configureSigmaWebViewSettings(webView: WebView) {
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)
    cookieManager.setAcceptThirdPartyCookies(webView, true)

    val settings: WebSettings = webView.settings
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.databaseEnabled = true
    settings.allowFileAccess = true
    settings.allowContentAccess = true
    settings.mediaPlaybackRequiresUserGesture = false
    settings.loadWithOverviewMode = true
    settings.useWideViewPort = true
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
}
