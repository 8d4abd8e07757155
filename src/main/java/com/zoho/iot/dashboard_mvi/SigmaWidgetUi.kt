/*
 * Shows a dashboard card for a Sigma extension widget, and hosts that extension's page in a cached
 * WebView. SigmaWidgetUi colours the card from the widget's advanced options. Only when the
 * extension reports mobile support does it navigate on click and embed the authenticated extension
 * screen; otherwise it shows a fixed "unsupported" placeholder. SigmaWebViewContent builds a
 * headless extension URL and keeps one WebView per extension-and-query key in SigmaWebViewCache,
 * reusing it across compositions. It routes the page's file-chooser and permission requests
 * through activity-result launchers that share state holders with SigmaExtensionWebChromeClient.
 */
package com.zoho.iot.dashboard_mvi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zoho.iot.chartutils.getpickerTheme
import com.zoho.iot.composeui.commonui.UnsupportedViewComposable
import com.zoho.iot.composeui.commonui.UnsupportedViewContainer
import com.zoho.iot.main.SigmaExtensionScreenRoute
import com.zoho.iot.navigation.IotNavControllerHolder
import com.zoho.iot.networkutils.ktor.AppRoute
import com.zoho.iot.sigmaextenstion.SigmaExtensionWebChromeClient
import com.zoho.iot.sigmaextenstion.SigmaExtensionWebViewClient
import com.zoho.iot.sigmaextenstion.ZIOTAuthHeaderScreen
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val TAG = "SigmaWidgetUi"

@Composable
fun SigmaWidgetUi(data: SigmaWidgetDataClass) {
    // This one flag decides two things: whether a card click navigates, and whether the body
    // embeds the extension screen or the placeholder.
    val mobileSupport = data.sigmaExtensionData.isMobileSupport
    val jsonObject = remember(data) {
        JSONObject().apply {
            if (data.sigmaData.dashBoardId.isNotEmpty()) {
                put("dashboard_obj", JSONObject().apply {
                    put("id", data.sigmaData.dashBoardId)
                    if (data.sigmaData.module.isNotEmpty()) {
                        put("module", data.sigmaData.module)
                    }
                })
            }

            if (data.sigmaData.instanceId.isNotEmpty()) {
                put("instance", JSONObject().apply {
                    put("id", data.sigmaData.instanceId)
                    if (data.sigmaData.instanceName.isNotEmpty()) {
                        put("name", data.sigmaData.instanceName)
                    }
                })
            }


            if (data.globalFilterData.isNotEmpty()) {
                put("global_filter_criteria", JSONObject(data.globalFilterData))
            }

            if (data.id.isNotEmpty() || data.name.isNotEmpty()) {
                put("widget_obj", JSONObject().apply {
                    if (data.id.isNotEmpty()) {
                        put("id", data.id)
                    }
                    if (data.name.isNotEmpty()) {
                        put("name", data.name)
                    }
                })
            }

            if (data.sigmaData.globalPeriodKey.isNotEmpty()) {
                put("global_period_filter", JSONObject(data.sigmaData.globalPeriodKey))
            }

        }

    }

    // With colour transition enabled, the card colour comes from the configured static colour
    // through getpickerTheme; otherwise it falls back to the theme's inverseSurface.
    val pickerTheme = if (data.advancedOptionDataClass.colorTransitionEnabled) {
        getpickerTheme(data.advancedOptionDataClass.colorConfig.staticColor)
    } else {
        MaterialTheme.colorScheme.inverseSurface
    }


    // The lambda is rebuilt only when mobileSupport or data changes. Without mobile support, or
    // while navController is null, a click does nothing. The route passes the widget name as
    // scProductId and always requests a non-fullscreen, mobile view.
    val onClick = remember(mobileSupport, data) {
        {
            if (mobileSupport) {
                IotNavControllerHolder.navController?.navigate(
                    SigmaExtensionScreenRoute(
                        scEntityId = data.sigmaExtensionData.id,
                        scProductId = data.name,
                        fullScreen = false,
                        isMobile = mobileSupport
                    )
                )

            }
        }
    }
    CommonCard(
        containerColor = pickerTheme,
        onClick = onClick

    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            WidgetCommonHeader(title = data.name)

            Spacer(modifier = Modifier.height(8.dp))

            // The embedded screen gets a fixed 200dp height. The nested-scroll interop connection
            // lets scrolling inside the Android view cooperate with any enclosing Compose scroll
            // container.
            if (mobileSupport) {
                // WebView Content
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .nestedScroll(rememberNestedScrollInteropConnection()),
                    contentAlignment = Alignment.TopStart
                ) {
                     // For extension id "42", the URL is APP_URL followed by
                     // "/iotmobilesigma/extension/42". backHandler is false, so the card does not
                     // take over back presses.
                     ZIOTAuthHeaderScreen(
                            authUrl = AppRoute().APP_URL + "/iotmobilesigma/extension/${data.sigmaExtensionData.id}",
                            backHandler = false
                        )
                }
            }

            else {

                // The placeholder is 260dp tall, taller than the 200dp embedded view, so
                // unsupported cards are not the same height as supported ones.
                UnsupportedViewComposable(
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                    title = "Mobile view isn't available",
                    description = "This Sigma page is available only in web view.",
                    unsupportedViewType = UnsupportedViewContainer.Page,
                    size = 90.dp
                )
            }

        }
    }

}

@Composable
fun SigmaWebViewContent(
    extensionId: String,
    queryData: JSONObject,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()


    // For extension "7" and query {"a":1}, this gives
    // ".../headless-iot/extension/7?sigmaContext=%7B%22a%22%3A1%7D". An empty JSON object adds no
    // query string at all.
    var url = "${AppRoute().APP_URL}/headless-iot/extension/$extensionId"
    if (queryData.length() > 0) {
        url += "?sigmaContext=${Uri.encode(queryData.toString())}"
    }
    // The key combines the extension id with the hash of the JSON text. Because the hash is taken
    // from the text, the same fields in a different order produce a different key and so a
    // different cached view.
    val key = remember(extensionId, queryData) {
        extensionId + "_" + queryData.toString().hashCode()
    }

    // The spinner starts hidden when a view for this key is already cached, so a reused page
    // appears without a loading flash. This state is handed to SigmaExtensionWebViewClient.
    val loadingState = remember { mutableStateOf(!SigmaWebViewCache.contains(key)) }
    // These four holders are shared with SigmaExtensionWebChromeClient and read back by the
    // launcher callbacks below. Each request flows through them: the web page asks, the chrome
    // client records it, a launcher runs, and the result answers the web page.
    val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }
    val pendingIntent = remember { mutableStateOf<Intent?>(null) }
    val permissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }

    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        val callback = filePathCallback.value ?: return@rememberLauncherForActivityResult
        // The returned data URI wins. If there is none, the camera output URI is used; if neither
        // exists, null is sent. Both holders are cleared afterwards so the next chooser starts
        // fresh.
        if (result.resultCode == Activity.RESULT_OK) {
            val uri: Uri? = result.data?.data

            when {
                uri != null -> callback.onReceiveValue(arrayOf(uri))
                cameraImageUri.value != null -> callback.onReceiveValue(
                    arrayOf(
                        cameraImageUri.value!!
                    )
                )

                else -> callback.onReceiveValue(null)
            }
        } else {
            callback.onReceiveValue(null)
        }
        filePathCallback.value = null
        cameraImageUri.value = null
    }

    // Permission launchers
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        val intent = pendingIntent.value
        // If permission is granted and an intent is parked, the file chooser is launched with that
        // intent. The pending intent is cleared on every outcome below.
        if (isGranted && intent != null) {
            fileChooserLauncher.launch(intent)
        } else if (intent?.action == Intent.ACTION_CHOOSER) {
            // Without the camera, the parked chooser still opens the picker for stored files.
            fileChooserLauncher.launch(intent.apply { removeExtra(Intent.EXTRA_INITIAL_INTENTS) })
        } else {
            // With no pending intent, or a denied capture, the callback is still answered with
            // null so the page is not left waiting.
            filePathCallback.value?.onReceiveValue(null)
            filePathCallback.value = null
        }
        pendingIntent.value = null
    }

    // Every requested permission must be granted for the web request to be granted. An empty
    // result map counts as granted, because all() returns true on no elements.
    val multiplePermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.all { it }
        permissionRequest.value?.let { request ->
            if (granted) request.grant(request.resources) else request.deny()
            permissionRequest.value = null
        }
    }

    // The factory prefers a cached view for this key. A View can have only one parent, so the
    // cached view is detached from its old parent before AndroidView attaches it again. Its layout
    // params are reset and onResume is called to restart it.
    val webViewFactory: (Context) -> WebView = remember(
        key,
        multiplePermissionsLauncher,
        fileChooserLauncher,
        permissionLauncher,
        scope,
        url
    ) {
        { context ->
            SigmaWebViewCache.get(key)?.also { cached ->
                cached.clearFocus()
                (cached.parent as? ViewGroup)?.removeView(cached)
                cached.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                cached.onResume()

            } ?: WebView(context).apply webView@{
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // JavaScript and DOM storage are enabled for the extension page. File-scheme
                // access is off, while content-provider URIs stay allowed.
                settings.apply {
                    javaScriptEnabled = true

                    domStorageEnabled = true

                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    mediaPlaybackRequiresUserGesture = false
                    allowFileAccess = false
                    allowContentAccess = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }
                CookieManager.getInstance().apply {
                    setAcceptCookie(true)
                    // Third-party cookies are enabled for this specific view, on top of the
                    // app-wide cookie acceptance set just above.
                    setAcceptThirdPartyCookies(this@webView, true)
                }
                // Only loadingState is wired here; the three callbacks are empty.
                webViewClient = SigmaExtensionWebViewClient({}, loadingState, {}, {})
                webChromeClient = SigmaExtensionWebChromeClient(
                    multiplePermissionsLauncher,
                    context,
                    permissionRequest,
                    fileChooserLauncher,
                    permissionLauncher,
                    filePathCallback,
                    cameraImageUri,
                    pendingIntent
                )

                    // The view is cached before loading starts, so a later composition with the
                    // same key reuses it rather than building a second one.
                    SigmaWebViewCache.put(key, this)

                // The load runs in the composition's coroutine scope, so it is cancelled if this
                // composable leaves before it finishes.
                scope.launch {
                    SigmaWebViewLoad(url, this@webView)
                }

            }
        }
    }

    // update runs on recomposition and only forces a fresh layout and redraw; it does not reload
    // the page.
    val update: (WebView) -> Unit = remember {
        { webView ->
            webView.requestLayout()
            webView.invalidate()
        }
    }
    // Releasing or resetting the view only clears focus and never destroys it. The cached WebView
    // outlives this node, and its cleanup goes through SigmaWebViewOnDispose.
    val onRelease: (WebView) -> Unit = remember {
        { webView ->
            webView.clearFocus()
        }
    }

    val onReset: (WebView) -> Unit = remember {
        { webView ->
            webView.clearFocus()
        }
    }

    // When the key changes or the composable leaves, onDispose runs with the key captured for this
    // effect, which is the previous key, so cleanup targets the view that is being replaced.
    DisposableEffect(key) {
        onDispose {
            SigmaWebViewOnDispose(key)
        }
    }

    Box(
        modifier = modifier.fillMaxWidth().fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        // A new key (extension or query) gets a new view from its factory, which loads the new URL.
        androidx.compose.runtime.key(key) {
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                factory = webViewFactory,
                update = update,
                onRelease = onRelease,
                onReset = onReset
            )
        }

        // The spinner is drawn after the AndroidView inside the same Box, so it overlays the page
        // until loadingState becomes false.
        if (loadingState.value) {
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
