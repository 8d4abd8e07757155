/*
 * Hosts an authenticated web page inside a Compose screen. It fetches an OAuth token through the
 * client SDK, loads the given URL with that token in an Authorization header, and reloads whenever
 * the token changes. The WebView is created once by AndroidView and published through a remembered
 * holder, so back handling, token reloads and live-message forwarding can all reach it after
 * creation. Its chrome client turns page requests for camera, microphone and file upload into
 * Android permission prompts and activity launches, whose results return through remembered
 * launchers and state. Page progress and errors are mirrored into Compose state and passed to the
 * caller's callbacks on the main thread.
 */
package com.zoho.iot.sigmaextenstion

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zoho.accounts.clientframework.IAMErrorCodes
import com.zoho.accounts.clientframework.IAMToken
import com.zoho.accounts.clientframework.IAMTokenCallback
import com.zoho.iot.IOTDelegate
import com.zoho.iot.common.DoubleBackToExit
import com.zoho.iot.utils.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ============================================================================
// POC LOGGING TAGS
// ============================================================================
private const val TAG_POC = "AUTH_POC"
private const val TAG_LIVE = "AUTH_Live"

// ============================================================================
// PUBLIC COMPOSABLE
// ============================================================================

@Composable
fun ZIOTAuthHeaderScreen(
    authUrl: String,
    liveMessageJson: String = "",
    backHandler: Boolean,
    onLiveStreamControl: (String) -> Unit = {},
    onPageStarted: () -> Unit = {},
    onPageFinished: () -> Unit = {},
    onPageError: (String) -> Unit = {}
) {
    // This runs on every recomposition, so the URL is logged each time the screen recomposes, not
    // only when the page loads.
    Log.e(TAG_POC, "AUTH_POC: WebViewLoaded URL: -- $authUrl")
    val context = LocalContext.current

    val isLoading = remember { mutableStateOf(true) }
    // Holds "<description> (Code <code>)" for the last main-frame load error. Null hides the error
    // Text, and each new page start clears it back to null.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Seeded from the token IOTDelegate already holds so the first load can carry it. It is
    // replaced only when the SDK callback delivers a non-empty token, and that change triggers the
    // reload effect below.
    val fetchedToken = remember { mutableStateOf(IOTDelegate.tokenValue ?: "") }
    // rememberSaveable keeps the exit prompt across configuration changes. It is armed only when
    // back is pressed and the page has no history left.
    val showDoubleBackToExit = rememberSaveable { mutableStateOf(false) }
    if (showDoubleBackToExit.value) {
        DoubleBackToExit()
    }

    // The WebView exists only after AndroidView's factory runs, so effects and callbacks read it
    // through this holder and must tolerate null before creation and after release.
    val webViewHolder = remember { WebViewHolder() }

    // This handler is enabled only when backHandler is true; otherwise back presses go to handlers
    // further down. A press first walks back through the page history, and only on the first page
    // does it arm the double-back prompt.
    BackHandler(backHandler) {
        val webView = webViewHolder.webView
        if (webView?.canGoBack() == true) {
            webView.goBack()
            showDoubleBackToExit.value = false
        } else {
            showDoubleBackToExit.value = true
        }
    }

    // Only one file request can be open at a time. The WebView's callback is parked here until a
    // launcher result or a permission denial answers it, with null on cancel.
    val fileUploadCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Points at the FileProvider temp file the camera writes into. It becomes the result when the
    // returned intent carries no data Uri.
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }

    // Delivers the picked file, or the captured camera image, back to the web page
    val fileChooserLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileUploadCallback.value ?: return@rememberLauncherForActivityResult
        // Any non-OK result, such as the user backing out, answers the page with null so the
        // parked callback is not left pending.
        if (result.resultCode == Activity.RESULT_OK) {
            val dataUri = result.data?.data
            // A picker selection returns its Uri in the intent data. A capture with EXTRA_OUTPUT
            // may leave that null, so the prepared camera Uri is used instead.
            if (dataUri != null) {
                callback.onReceiveValue(arrayOf(dataUri))
            } else if (cameraImageUri.value != null) {
                callback.onReceiveValue(arrayOf(cameraImageUri.value!!))
            } else {
                callback.onReceiveValue(null)
            }
        } else {
            callback.onReceiveValue(null)
        }
        // Both values are cleared after every result so a later request cannot reuse this callback
        // or this capture target.
        fileUploadCallback.value = null
        cameraImageUri.value = null
    }

    // Holds the intent to launch once the camera permission dialog answers. This is either a
    // direct capture intent or the whole chooser.
    val pendingCameraIntent = remember { mutableStateOf<Intent?>(null) }

    // There are three outcomes. If permission is granted, the parked intent launches as is. If it
    // is denied and a chooser is parked, the camera options are stripped and the plain picker
    // opens. If it is denied and a direct capture intent is parked, the page is answered with
    // null.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingCameraIntent.value != null) {
            fileChooserLauncher.launch(pendingCameraIntent.value!!)
        } else if (pendingCameraIntent.value?.action == Intent.ACTION_CHOOSER) {
            // Without the camera, the parked chooser still opens the picker for stored files.
            fileChooserLauncher.launch(pendingCameraIntent.value!!.apply { removeExtra(Intent.EXTRA_INITIAL_INTENTS) })
        } else {
            fileUploadCallback.value?.onReceiveValue(null)
            fileUploadCallback.value = null
        }
        // This is cleared after every branch so a later permission result cannot relaunch a stale
        // intent.
        pendingCameraIntent.value = null
    }

    // Holds the page's permission request while the device permission dialog is showing. It is
    // paired with the web resource names to grant on approval.
    val pendingWebPermissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    val approvedWebResources = remember { mutableStateOf(arrayOf<String>()) }

    // Answers the web page's camera/microphone request once the device permissions are resolved
    val webCameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val allGranted = permissions.values.all { it }
        // A grant requires every requested device permission. For example, if the page asks for
        // video and audio but only CAMERA is granted, the whole request is denied rather than
        // granting video alone.
        pendingWebPermissionRequest.value?.let { request ->
            if (allGranted && approvedWebResources.value.isNotEmpty()) {
                request.grant(approvedWebResources.value)
            } else {
                request.deny()
            }
            // The request is cleared inside let, so a result that arrives with no parked request
            // does nothing.
            pendingWebPermissionRequest.value = null
        }
    }

    // SDK CALL: Initialize natively and pull out dynamic OAuth token
    LaunchedEffect(Unit) {
        Log.d(TAG_POC, "[POC] SDK initialization START")
        // This runs once while the screen stays in composition. Success only affects the log. Any
        // non-empty token, including the cached fallback, is copied into fetchedToken on the main
        // thread.
        initializeNativeZiotSdk(context) { success, tokenStr ->
            Log.d(TAG_POC, if (success) "[POC] SDK initialization SUCCESS" else "[POC] SDK initialization FAILURE")
            if (!tokenStr.isNullOrEmpty()) {
                // Assigning the string the state already holds does not change it. The reload
                // effect therefore reruns only for a token that actually differs.
                fetchedToken.value = tokenStr
            }
        }
    }

    // Reload the page with the token in the headers whenever the token changes
    LaunchedEffect(fetchedToken.value) {
        // If the WebView is not built yet, this does nothing and the factory's initial load
        // carries the header instead. Later token changes reload the same authUrl with fresh
        // headers.
        if (fetchedToken.value.isNotBlank() && webViewHolder.webView != null) {
            val headers = mapOf(
                "Authorization" to "Zoho-oauthtoken ${fetchedToken.value}",
                "X-AccessFrom" to "Android"
            )
            Log.d(TAG_POC, "AUTH_POC: Reloading AUTH_URL with fresh dynamic OAuth token header")
            webViewHolder.webView?.loadUrl(authUrl, headers)
        }
    }

    // This effect reruns only when the message text changes, so the same JSON sent twice in a row
    // is forwarded once. A blank message is never forwarded.
    LaunchedEffect(liveMessageJson) {
        if (liveMessageJson.isNotBlank() && webViewHolder.webView != null) {
            // Forward the live message to the web app through the script bridge
            IAMTokenBridge({ webViewHolder.webView }, onLiveStreamControl)
                .deliverLiveMessageToWebView(liveMessageJson)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {

        Box(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 0.dp)) {

            // The factory runs once per WebView instance, and update rebinds the holder on
            // recomposition. onRelease destroys the view and clears the holder so no destroyed
            // view is used later.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // Settings and cookie policy are applied before the first loadUrl at the
                        // end of this block.
                        configurePocWebViewSettings(this)
                        // The bridge is exposed to page scripts under the name Android. It gets a
                        // lambda rather than the view because the holder is filled only at the end
                        // of this factory.
                        addJavascriptInterface(
                            IAMTokenBridge({ webViewHolder.webView }, onLiveStreamControl),
                            "Android"
                        )

                        // State writes and launcher calls from these callbacks are posted to the
                        // main looper, so they run on the UI thread after the callback returns.
                        val handler = Handler(Looper.getMainLooper())

                        webChromeClient = object : WebChromeClient() {
                            // Only video and audio capture are mapped to device permissions. Other
                            // resources in a request are never granted, and a request with neither
                            // is denied outright.
                            override fun onPermissionRequest(request: PermissionRequest?) {
                                if (request == null) return
                                handler.post {
                                    val resources = request.resources
                                    val deviceRequired = mutableListOf<String>()
                                    val webGrants = mutableListOf<String>()

                                    for (resource in resources) {
                                        if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                                            deviceRequired.add(Manifest.permission.CAMERA)
                                            webGrants.add(resource)
                                        } else if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                                            deviceRequired.add(Manifest.permission.RECORD_AUDIO)
                                            webGrants.add(resource)
                                        }
                                    }

                                    if (deviceRequired.isEmpty()) {
                                        request.deny()
                                        return@post
                                    }

                                    val allGranted = deviceRequired.all {
                                        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                                    }
                                    // If the app already holds every mapped permission, the page
                                    // is granted at once. Otherwise the request is parked and the
                                    // multiple-permission launcher decides.
                                    if (allGranted) {
                                        request.grant(webGrants.toTypedArray())
                                    } else {
                                        pendingWebPermissionRequest.value = request
                                        approvedWebResources.value = webGrants.toTypedArray()
                                        webCameraPermissionLauncher.launch(deviceRequired.toTypedArray())
                                    }
                                }
                            }

                            override fun onShowFileChooser(
                                webView: WebView?,
                                filePathCallback: ValueCallback<Array<Uri>>?,
                                fileChooserParams: FileChooserParams?
                            ): Boolean {
                                // Any earlier request still waiting is answered with null first,
                                // so only the newest callback is kept.
                                fileUploadCallback.value?.onReceiveValue(null)
                                fileUploadCallback.value = filePathCallback

                                // Empty accept strings are dropped. An input with no accept
                                // attribute yields an empty array, which is treated as any type
                                // and offers both photo and video capture.
                                val acceptTypes = fileChooserParams?.acceptTypes?.filter { it.isNotEmpty() }?.toTypedArray() ?: arrayOf()
                                val isCaptureEnabled = fileChooserParams?.isCaptureEnabled ?: false
                                val wantsImage = acceptTypes.any { it.startsWith("image/") }
                                val wantsVideo = acceptTypes.any { it.startsWith("video/") }

                                val cameraIntents = mutableListOf<Intent>()

                                if (wantsImage || acceptTypes.isEmpty()) {
                                    // Photo capture needs a real target file: a timestamped temp
                                    // JPEG in the app's external Pictures directory, shared
                                    // through FileProvider so the camera app can write to it. Any
                                    // failure here just drops the photo option.
                                    try {
                                        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                                        val imageFile = File.createTempFile("IMG_${timestamp}_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                                        // The authority must match a FileProvider the app
                                        // declares. Otherwise getUriForFile throws, and the catch
                                        // below drops the photo option.
                                        val imageUri = FileProvider.getUriForFile(context, "com.zoho.iot.fileprovider", imageFile)
                                        cameraImageUri.value = imageUri
                                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply { putExtra(MediaStore.EXTRA_OUTPUT, imageUri) }
                                        cameraIntents.add(intent)
                                    } catch (e: Exception) {
                                        Log.e(TAG_POC, "Failed to create camera intent", e)
                                    }
                                }

                                if (wantsVideo || acceptTypes.isEmpty()) {
                                    // Video capture is given no EXTRA_OUTPUT, so its result comes
                                    // back as the intent's data Uri.
                                    cameraIntents.add(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
                                }

                                if (isCaptureEnabled && cameraIntents.isNotEmpty()) {
                                    val cameraIntent = cameraIntents.first()
                                    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                    if (hasPermission) {
                                        fileChooserLauncher.launch(cameraIntent)
                                    } else {
                                        pendingCameraIntent.value = cameraIntent
                                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                    }
                                    return true
                                }

                                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    // Only the first accept type filters the picker. For example,
                                    // "image/png,application/pdf" offers only PNG files.
                                    type = if (acceptTypes.isEmpty()) "*/*" else acceptTypes[0].takeIf { it.isNotEmpty() } ?: "*/*"
                                }

                                // The chooser wraps the picker and adds the camera intents as
                                // extra choices through EXTRA_INITIAL_INTENTS.
                                val chooserIntent = Intent.createChooser(galleryIntent, "Select")
                                if (cameraIntents.isNotEmpty()) {
                                    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                    if (hasPermission) {
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
                                    } else {
                                        // Without camera permission, the full chooser is parked.
                                        // The permission result then either opens it as is or
                                        // strips the camera options.
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
                                        pendingCameraIntent.value = chooserIntent
                                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                        return true
                                    }
                                }

                                // Control reaches this line only when there are no camera intents
                                // or the camera permission is already held.
                                fileChooserLauncher.launch(chooserIntent)
                                return true
                            }
                        }

                        webViewClient = object : WebViewClient() {
                            // Each new page start clears the previous error before the caller is
                            // notified.
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                handler.post {
                                    isLoading.value = true
                                    errorMessage.value = null
                                    onPageStarted.invoke()
                                }
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                handler.post {
                                    isLoading.value = false
                                    // Flushing after each finished page writes cookies, such as
                                    // the sign-in session, to persistent storage.
                                    CookieManager.getInstance().flush()
                                    onPageFinished.invoke()
                                }
                            }

                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                // These defaults cover a null error and produce "Unknown error
                                // (Code -1)".
                                var message = "Unknown error"
                                var code = -1
                                if (error != null) {
                                    message = error.description?.toString() ?: "Unknown error"
                                    code = error.errorCode
                                }
                                handler.post {
                                    // Only a main-frame failure ends the loading state and shows
                                    // the error overlay. Subresource failures still reach
                                    // onPageError but leave the page visible.
                                    if (request != null && request.isForMainFrame) {
                                        isLoading.value = false
                                        errorMessage.value = "$message (Code $code)"
                                    }
                                    onPageError("$message (Code $code)")
                                }
                            }

                            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                            }

                            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                                super.onReceivedSslError(view, handler, error)
                            }
                        }

                        // fetchedToken may still hold its seed here, so a blank value falls back
                        // to the token IOTDelegate holds at creation time. With no token at all,
                        // the page loads with only the X-AccessFrom header.
                        val activeToken = fetchedToken.value.ifBlank { IOTDelegate.tokenValue ?: "" }
                        val initialHeaders = mutableMapOf<String, String>().apply {
                            if (activeToken.isNotBlank()) {
                                put("Authorization", "Zoho-oauthtoken $activeToken")
                            }
                            put("X-AccessFrom", "Android")
                        }

                        loadUrl(authUrl, initialHeaders)
                        // The view is published after loadUrl, so effects that check the holder
                        // see a view whose first load has already started.
                        webViewHolder.webView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { webView ->
                    webViewHolder.webView = webView
                },
                onReset = { webView ->
                    webView.clearFocus()
                },
                onRelease = { webView ->
                    webView.clearFocus()
                    webView.stopLoading()
                    webView.destroy()
                    webViewHolder.webView = null
                }
            )

            if (isLoading.value) {
            }

            // The error text is drawn centered on top of the WebView while errorMessage is
            // non-null.
            errorMessage.value?.let { err ->
                Text(
                    text = "Error: $err",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

// ============================================================================
// WEBVIEW CONFIG
// ============================================================================

private fun configurePocWebViewSettings(webView: WebView) {
    // CookieManager is process-wide, so accepting cookies here affects every WebView in the app.
    // Third-party cookies are enabled for this view only.
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setAcceptThirdPartyCookies(webView, true)
    }

    // File URLs cannot read other files or cross origins, while file and content access stay on.
    // Media may autoplay without a tap, and mixed content follows compatibility mode.
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        allowFileAccess = true
        allowContentAccess = true
        allowFileAccessFromFileURLs = false
        allowUniversalAccessFromFileURLs = false
        mediaPlaybackRequiresUserGesture = false
        loadWithOverviewMode = true
        setSupportZoom(true)
        builtInZoomControls = true
        displayZoomControls = false
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }
}

// ============================================================================
// SDK CALLS: Initialize Native ZIOT SDK and Retrieve Token asynchronously
// ============================================================================

private fun initializeNativeZiotSdk(
    context: Context,
    onResult: (Boolean, String?) -> Unit
) {
    // Results are moved onto the main thread because onResult writes Compose state.
    val handler = Handler(Looper.getMainLooper())
    // Every path calls onResult once with either a fetched token or the cached one. This includes
    // the case where the SDK throws synchronously.
    try {
        // SDK CALL: Fetch high-level SDK token parameters
        val clientSdk = IOTDelegate.clientSdk
        // With no current user, the token fetch is skipped and the cached token, possibly null, is
        // reported with success false.
        val currentUser = clientSdk.currentUser

        if (currentUser != null) {
            // SDK CALL: Fetch the OAuth token for the current user from the client SDK
            clientSdk.getToken(currentUser.portalId, object : IAMTokenCallback {
                override fun onTokenFetchComplete(iamToken: IAMToken?) {
                    val token = iamToken?.token
                    // A fresh non-empty token updates both the cached string and the SDK client
                    // token before the screen sees it. An empty token still reports success, but
                    // passes the cached value.
                    if (!token.isNullOrEmpty()) {
                        IOTDelegate.tokenValue = token
                        IOTDelegate.setClientToken(iamToken)
                        safeResult(onResult, handler, true, token)
                    } else {
                        safeResult(onResult, handler, true, IOTDelegate.tokenValue)
                    }
                }

                override fun onTokenFetchFailed(iamError: IAMErrorCodes?) {
                    safeResult(onResult, handler, false, IOTDelegate.tokenValue)
                }

                override fun onTokenFetchInitiated() {}
            })
        } else {
            safeResult(onResult, handler, false, IOTDelegate.tokenValue)
        }
    } catch (e: Exception) {
        safeResult(onResult, handler, false, IOTDelegate.tokenValue)
    }
}

/**
 * onResult is called directly when already on the main thread, for example when getToken answers
 * synchronously, and posted otherwise. It therefore always runs on the main looper.
 */
private fun safeResult(
    onResult: (Boolean, String?) -> Unit,
    handler: Handler,
    success: Boolean,
    token: String?
) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        onResult(success, token)
    } else {
        handler.post { onResult(success, token) }
    }
}
