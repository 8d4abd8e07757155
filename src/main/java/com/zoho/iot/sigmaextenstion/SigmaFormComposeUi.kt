/*
 * Shows a form page inside a web view, with an optional top bar, a snackbar for global
 * notifications and overlays for the loading, unsupported and error states. SigmaFormComposeUi
 * sends view-model events to load the form and follows its UI state. Once the state has a form
 * URL, it hosts the page and forwards the page's lifecycle to the view model as events.
 * Live-stream control messages from the page are parsed by onLiveStreamControl into subscribe or
 * unsubscribe events. Messages the view model emits as effects go back to the page through a
 * remembered JSON string. SigmaFormWebViewContentUi sets up a web view with file picking, camera
 * and microphone permission handling and back navigation, and opens an authenticated web session
 * in it.
 */
package com.zoho.iot.sigmaextenstion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebView as WebViewComposable
import com.google.accompanist.web.rememberWebViewState
import com.pixplicity.easyprefs.library.Prefs
import com.zoho.accounts.zohoaccounts.IAMErrorCodes
import com.zoho.accounts.zohoaccounts.IAMToken
import com.zoho.accounts.zohoaccounts.IAMTokenCallback
import com.zoho.iot.IOTDelegate
import com.zoho.iot.common.AppThemeKeys
import com.zoho.iot.common.DoubleBackToExit
import com.zoho.iot.composeui.commonui.UnsupportedViewComposable
import com.zoho.iot.composeui.commonui.UnsupportedViewContainer
import com.zoho.iot.deviceList.views.compose_views.CustomSnackBar
import com.zoho.iot.gobalNotification.global_banner_ui.GlobalBannerNotificationApi
import org.json.JSONObject

/**
 * Log tag shared by the live-control parser and the web view error handler.
 */
private const val TAG = "SigmaFormUi"

/**
 * Routes every user action and page callback into viewModel.setEvent, and draws everything from
 * the collected uiState, so this function holds almost no logic of its own. The refresh callbacks
 * are invoked only from the snackbar action. onBack runs both from the top bar and when the view
 * model emits NavigateBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SigmaFormComposeUi(
    sigmaFormId: String,
    title: String = "",
    queryParams: String = "",
    showTopBar: Boolean = true,
    isFromMenu: Boolean = false,
    onDrawerOpen: () -> Unit = {},
    onBack: () -> Unit = {},
    refreshTree: () -> Unit = {},
    refreshWorkSpace: () -> Unit = {},
    refreshContext: () -> Unit = {},
    viewModel: SigmaFormViewModel = hiltViewModel(),
) {
    // Each new state emitted by the view model recomposes the screen, which re-reads title,
    // formUrl, pageLoads and loadState.
    val sigmaState by viewModel.uiState.collectAsState()
    // Holds only the most recent live message for the page, because each new effect overwrites it.
    // It survives recomposition but not recreation of the composable.
    val activeLiveMessage = remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the form id, so a different id cancels this effect and sends LoadSigmaForm again,
    // while recomposition with the same id sends nothing.
    LaunchedEffect(sigmaFormId) {
        viewModel.setEvent(SigmaFormContract.Event.LoadSigmaForm(sigmaFormId))
    }

    // Collected once for the whole composition. NavigateBack leaves through onBack.
    LaunchedEffect(Unit) {
        // collect suspends for as long as the composable is shown. Effects of any other type are
        // received and ignored.
        viewModel.uiEffect.collect { effect ->
            if (effect is SigmaFormContract.Effect.SendLiveMessageToWeb) {
                activeLiveMessage.value = effect.messageJson
            }
            if (effect is SigmaFormContract.Effect.NavigateBack) {
                onBack()
            }
        }
    }

     // Restarts whenever either key changes. With an indefinite duration, showSnackbar suspends
     // until the snackbar is dismissed or the action is tapped, or until a key change cancels the
     // wait.
     LaunchedEffect(sigmaState.shouldReload, sigmaState.globalNotificationMessage) {
        if (sigmaState.shouldReload && sigmaState.globalNotificationMessage.isNotEmpty()) {
            snackbarHostState.showSnackbar(
                message = sigmaState.globalNotificationMessage,
                duration = SnackbarDuration.Indefinite,
            )
        }
    }

    // A stored theme equal to the dark key gives true and one equal to the light key gives false.
    // A missing or unknown value follows the system setting.
    val isDarkTheme = when (Prefs.getString("app_theme")) {
        AppThemeKeys.dark.toString() -> true
        AppThemeKeys.light.toString() -> false
        else -> isSystemInDarkTheme()
    }

    Scaffold(
        topBar = {
            if (showTopBar) {
                // An empty state title falls back to the parameter. For example, a state title of
                // "" with title "Forms" shows "Forms".
                TopAppBar(
                    title = {
                        Text(
                            text = sigmaState.title.ifEmpty { title },
                            color = MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp),
                        )
                    },
                    navigationIcon = {
                        // Opened from the menu the icon opens the drawer, otherwise it navigates back
                        if (isFromMenu) {
                            IconButton(onClick = onDrawerOpen) {
                                Icon(
                                    imageVector = Icons.Filled.Menu,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        } else {
                            IconButton(onClick = onBack) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    ),
                    windowInsets = WindowInsets(0.dp),
                )
            }
        },
        snackbarHost = {
            CustomSnackBar(snackbarHostState = snackbarHostState, isDarkTheme = isDarkTheme, onActionClick = {
                when(sigmaState.globalNotificationApiName){
                    // The action is chosen by the API name of the current banner. Unknown names
                    // fall through to GlobalRefresh(true). The banner is hidden after whichever
                    // branch ran.
                    GlobalBannerNotificationApi.trees.toString() -> refreshTree()
                    GlobalBannerNotificationApi.custom_domains.toString() -> refreshWorkSpace()
                    // Company settings need both the caller's context refresh and a global refresh
                    // in the view model.
                    GlobalBannerNotificationApi.company_settings.toString() -> {
                        refreshContext()
                        viewModel.setEvent(SigmaFormContract.Event.GlobalRefresh(true))
                    }
                    GlobalBannerNotificationApi.ai_settings.toString() -> viewModel.setEvent(SigmaFormContract.Event.GlobalRefresh(true))
                    else -> viewModel.setEvent(SigmaFormContract.Event.GlobalRefresh(true))
                }
                viewModel.setEvent(SigmaFormContract.Event.HideGlobalBanner)
            })
        },
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            // No page is composed until the state has a URL. The overlays below are drawn later in
            // the same Box, so they sit on top of the page.
            if (sigmaState.formUrl.isNotEmpty()) {
                // Each load of the details (Refresh too) gets a new WebView, which loads the page
                // again; its live keys then subscribe anew.
                key(sigmaState.pageLoads) {
                    // Raw live-control strings from the page go to onLiveStreamControl. Page
                    // start, finish and main-frame errors become view-model events, which the view
                    // model can use to move loadState.
                    ZIOTAuthHeaderScreen(
                        authUrl = sigmaState.formUrl,
                        liveMessageJson = activeLiveMessage.value,
                        backHandler = isFromMenu,
                        onLiveStreamControl = { onLiveStreamControl(viewModel, it) },
                        onPageStarted = { viewModel.setEvent(SigmaFormContract.Event.OnPageStarted) },
                        onPageFinished = { viewModel.setEvent(SigmaFormContract.Event.OnPageFinished) },
                        onPageError = { viewModel.setEvent(SigmaFormContract.Event.OnPageError(it)) },
                    )
                }
            }
            // Only Loading, FetchingDetails, Unsupported and Error draw anything here. Every other
            // state leaves the page visible with nothing on top.
            when (val state = sigmaState.loadState) {
                is SigmaFormContract.SigmaFormLoadState.Loading,
                is SigmaFormContract.SigmaFormLoadState.FetchingDetails,-> CircularProgressIndicator(
                    modifier = Modifier.align(
                        Alignment.Center,
                    ),
                )
                is SigmaFormContract.SigmaFormLoadState.Unsupported -> UnsupportedViewComposable(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 4.dp),
                        title = "Mobile view isn't available",
                        description = "This Sigma page is available only in web view.",
                        unsupportedViewType = UnsupportedViewContainer.Page,
                    )
                is SigmaFormContract.SigmaFormLoadState.Error -> Box(modifier = Modifier.fillMaxSize()) {
                    // A blank error message falls back to a generic text.
                    Text(
                        text = state.message.ifEmpty { "Something went wrong. Please try again." },
                        modifier = Modifier.align(Alignment.Center).padding(16.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Retry is left to the view model, which decides how to reload.
                    TextButton(
                        onClick = { viewModel.setEvent(SigmaFormContract.Event.Retry) },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    ) { Text("Retry") }
                }
                else -> {
                }
            }
        }
    }

}

/**
 * Parses one control message and sends at most one event. For example,
 * {"action":"unsubscribe","pskeys":["a","b"]} sends UnsubscribeLive([a, b]), and {"pskey":"x"}
 * sends SubscribeLive([x]) because the operation defaults to subscribe.
 */
private fun onLiveStreamControl(
    viewModel: SigmaFormViewModel,
    messageJson: String,
) {
    try {
        val json = JSONObject(messageJson)
        // "operation" wins over "action". Any value other than exactly "unsubscribe", including a
        // missing one, is treated as subscribe.
        val operation = json.optString("operation", json.optString("action", "subscribe"))
        // "pskeys" wins over "pskeyArray". The single "pskey" field is read only when neither
        // array is present.
        val pskeyArray = json.optJSONArray("pskeys")
            ?: json.optJSONArray("pskeyArray")

        val pskeys = mutableListOf<String>()
        if (pskeyArray != null) {
            for (index in 0 until pskeyArray.length()) {
                pskeys.add(pskeyArray.getString(index))
            }
        } else {
            val pskey = json.optString("pskey", "")
            // A blank single key adds nothing, so no event is sent for it.
            if (pskey.isNotBlank()) pskeys.add(pskey)
        }

        // A message with no keys sends nothing, whatever its operation.
        if (pskeys.isNotEmpty()) {
            Log.d(TAG, "SigmaFormComposeUi: Live stream control pskeys = $pskeys, operation = $operation")
            if (operation == "unsubscribe") {
                viewModel.setEvent(SigmaFormContract.Event.UnsubscribeLive(pskeys))
            } else {
                viewModel.setEvent(SigmaFormContract.Event.SubscribeLive(pskeys))
            }
        }
    } catch (error: Exception) {
        // Malformed JSON or a failing array read ends up here. The whole message is dropped, so no
        // partial key list is ever sent.
        Log.e(TAG, "Error parsing liveStreamControl message: ${error.message}")
    }
}

/**
 * Hosts formUrl in a web view and answers the page's file-chooser and camera or microphone
 * requests with Android activity-result launchers. Remembered holders carry each pending page
 * request across the asynchronous launcher round trip. Back presses walk the web view history
 * before the double-back exit prompt appears.
 */
@Composable
private fun SigmaFormWebViewContentUi(
    formUrl: String,
    onPageStarted: () -> Unit,
    onPageFinished: () -> Unit,
    onPageError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val state = rememberWebViewState(url = formUrl)
    // The page's pending file request. It is stored in onShowFileChooser and answered and cleared
    // once, in a launcher callback.
    val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Fallback result when the picker returns OK without a data URI. It is cleared after every
    // result.
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }
    // The picker intent parked while the camera permission dialog is showing.
    val pendingChooserIntent = remember { mutableStateOf<Intent?>(null) }

    // Answers the stored page callback. An OK result with a data URI returns that URI. An OK
    // result without one returns the camera URI if present, or null otherwise. A cancel returns
    // null. With no stored callback, the result is ignored.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = filePathCallback.value ?: return@rememberLauncherForActivityResult
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) callback.onReceiveValue(arrayOf(uri))
            else if (cameraImageUri.value != null) callback.onReceiveValue(arrayOf(cameraImageUri.value!!))
            else callback.onReceiveValue(null)
        } else {
            callback.onReceiveValue(null)
        }
        // Cleared so that a later result with no new request returns early instead of answering a
        // finished callback.
        filePathCallback.value = null
        cameraImageUri.value = null
    }

    // Launches the pending file chooser once the camera permission is granted
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val chooserIntent = pendingChooserIntent.value
        // The parked picker opens even when the camera is denied, as picking a stored file needs
        // no camera. If no intent was parked, the page's request is answered with null rather
        // than left pending.
        if (chooserIntent != null) {
            fileChooserLauncher.launch(chooserIntent)
        } else {
            filePathCallback.value?.onReceiveValue(null)
            filePathCallback.value = null
        }
        pendingChooserIntent.value = null
    }

    // Holds the page's camera or microphone request while the system dialog is showing, so the
    // result callback can grant or deny it.
    val mediaPermissionHolder = remember { mutableStateOf<PermissionRequest?>(null) }

    val mediaPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { perms ->
        val allGranted = perms.values.all { it }
        mediaPermissionHolder.value?.let {
            if (allGranted) it.grant(it.resources) else it.deny()
        }
        mediaPermissionHolder.value = null
    }

    val client = object : AccompanistWebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            onPageStarted()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Cookies are flushed to persistent storage after each page, so session cookies set by
            // the page are kept.
            CookieManager.getInstance().flush()
            onPageFinished()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            super.onReceivedError(view, request, error)
            val message = error?.description?.toString() ?: "Failed to load form"
            Log.e(TAG, "WebView error: $message")
            // Only main-frame failures reach onPageError. Failing subresources such as images are
            // only logged.
            if (request?.isForMainFrame == true) {
                onPageError(message)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            // Returning false lets the web view load every navigation itself instead of handing it
            // to another app.
            return false
        }
    }

    val chromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?, callback: ValueCallback<Array<Uri>>?,
            params: FileChooserParams?,
        ): Boolean {
            // Stored before the intent is built so that the launcher callbacks can answer it
            // later.
            filePathCallback.value = callback
            val intent = params?.createIntent() ?: return false
            val acceptsImages = params.acceptTypes?.any { it.startsWith("image/") } == true
            if (acceptsImages) {
                // Parked so the permission callback can open the picker after the dialog closes.
                pendingChooserIntent.value = intent
                if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    fileChooserLauncher.launch(intent)
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            } else {
                fileChooserLauncher.launch(intent)
            }
            // Returning true tells the web view that the request will be answered through the
            // stored callback.
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            // A null request or null resources is ignored without a reply.
            val resources = request?.resources ?: return
            val androidPerms = ArrayList<String>().apply {
                if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    add(Manifest.permission.CAMERA)
                if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    add(Manifest.permission.RECORD_AUDIO)
            }
            // Resources that map to neither camera nor microphone, and requests from any origin
            // other than the form's, are denied.
            if (androidPerms.isEmpty() || request.origin?.authority != Uri.parse(formUrl).authority) {
                request.deny()
                return
            }
            // The request is granted at once only if every mapped permission is already held. For
            // example, a video and audio request with only the camera granted asks for both
            // permissions again.
            val allGranted = androidPerms.all {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
            if (allGranted) {
                request.grant(resources)
            } else {
                mediaPermissionHolder.value = request
                mediaPermissionLauncher.launch(androidPerms.toTypedArray())
            }
        }
    }

    // Lets the back handler reach the web view that onCreated creates later.
    val webViewHolder = remember { WebViewHolder() }
    // Saveable, so a shown exit prompt survives configuration changes.
    var showDoubleBackToExitButton by rememberSaveable { mutableStateOf(false) }

    if (showDoubleBackToExitButton) {
        DoubleBackToExit()
    }

    // Navigates back inside the web view history before offering to exit
    BackHandler(true) {
        val webView = webViewHolder.webView
        if (webView?.canGoBack() == true) {
            webView.goBack()
            showDoubleBackToExitButton = false
        } else {
            showDoubleBackToExitButton = true
        }
    }

    // onCreated stores the web view for back navigation, attaches the chrome client, applies the
    // settings and cookie policy, and opens the form URL as a web session for the current user
    // through the OAuth SDK held by IOTDelegate. currentUser is asserted non-null, so calling this
    // with no signed-in user throws.
    WebViewComposable(
        state = state,
        modifier = modifier,
        onCreated = { webView ->
            webViewHolder.webView = webView
            webView.webChromeClient = chromeClient
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webView.settings.mediaPlaybackRequiresUserGesture = false
            webView.settings.allowFileAccess = false
            webView.settings.allowContentAccess = true
            webView.settings.setSupportZoom(true)
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            val callback = object : IAMTokenCallback() {
                // The token callbacks take no action, so the outcome of the session token fetch is
                // not observed here.
                override fun onTokenFetchInitiated() {
                }

                override fun onTokenFetchComplete(token: IAMToken?) {
                }

                override fun onTokenFetchFailed(errorCode: IAMErrorCodes?) {
                }
            }
            IOTDelegate.iAmOauthSdk.openWebSessionUrl(
                formUrl,
                IOTDelegate.iAmOauthSdk.currentUser!!,
                callback,
                webView
                )
        },
        client = client
    )
}
