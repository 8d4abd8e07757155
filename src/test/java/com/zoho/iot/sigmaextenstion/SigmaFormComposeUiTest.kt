/*
 * Tests SigmaFormComposeUi, which fetches an extension's details and then loads its mobile form
 * URL into a WebView, against a SigmaTestSession with app id 77. The page calls back through the
 * IAMTokenBridge registered as Android. liveStreamControl turns key lists into pub/sub calls on
 * the server, and requestToken returns a token and also pushes it into the page by script. Other
 * tests cover the unsupported and error views, retry, the camera-or-file picker for image inputs,
 * a signed-out load, and the refresh banner that rebuilds the page. refreshContext only counts
 * calls into contextRefreshes.
 */
package com.zoho.iot.sigmaextenstion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.gobalNotification.global_banner_ui.GlobalBannerNotificationApi
import com.zoho.iot.gobalNotification.global_banner_ui.LiveEvent
import com.zoho.iot.gobalNotification.global_banner_ui.LiveMessageEventController
import com.zoho.iot.gobalNotification.global_banner_ui.RefreshTriggerEvent
import com.zoho.iot.gobalNotification.global_banner_ui.RefreshTriggerEventController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SigmaFormComposeUiTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()
    private val session = SigmaTestSession()
    private var contextRefreshes = 0

    @After
    fun tearDown() = session.close()

    private fun open(id: String) = composeRule.setContent {
        SigmaFormComposeUi(id, refreshContext = { contextRefreshes++ }, viewModel = session.viewModel)
    }

    /**
     * Opens extension 5001 and waits until a WebView exists and has loaded a URL. It then returns
     * the Android bridge, so tests can call it as the page would.
     */
    private fun openForm(): IAMTokenBridge {
        open("5001")
        // webViewOrNull is checked first because shadowWebView throws when no WebView is shown.
        composeRule.waitFor { composeRule.webViewOrNull()?.let { composeRule.shadowWebView().lastLoadedUrl } != null }
        return composeRule.shadowWebView().getJavascriptInterface("Android") as IAMTokenBridge
    }

    /**
     * True when any node shows the text. Unlike onNodeWithText it does not fail when nothing
     * matches, so waitFor can poll it.
     */
    private fun textShown(text: String) = composeRule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each pub/sub request becomes a pair of its key and the opr value from its body. For the path
     * /wms/pubsub/IO_77_temp, split gives "", wms, pubsub, IO_77_temp, so index 3 is the key. A
     * body without opr makes the !! throw.
     */
    private fun wmsCalls() = session.backend.requests.filter { it.path.startsWith("/wms/pubsub/") }
        .map { it.path.split('/')[3] to Regex("opr=(\\w+)").find(it.body)!!.groupValues[1] }

    @Test
    fun mobileFormLoadsItsPageWithTheAuthHeaders() {
        openForm()
        // The headers arrive with the load; waiting on them avoids reading the map before it is
        // set.
        composeRule.waitFor { composeRule.shadowWebView().lastAdditionalHttpHeaders["Authorization"] != null }
        val web = composeRule.shadowWebView()
        // The form URL is the stored domain plus the extension id, and the details are fetched
        // only once.
        assertEquals(session.backend.url + "/iotmobilesigma/extension/5001", web.lastLoadedUrl)
        assertEquals("Zoho-oauthtoken client-oauth-token-1", web.lastAdditionalHttpHeaders["Authorization"])
        assertEquals("Android", web.lastAdditionalHttpHeaders["X-AccessFrom"])
        assertEquals(1, session.detailsRequests("5001"))
    }

    @Test
    fun formWithoutMobileViewShowsTheUnsupportedView() {
        // Extension 5002 has no mobile view, so no WebView is ever created for it.
        open("5002")
        composeRule.waitFor { textShown("Mobile view isn't available") }
        assertEquals(null, composeRule.webViewOrNull())
    }

    @Test
    fun failureShowsTheErrorAndRetryLoadsAgain() {
        open("9999")
        composeRule.waitFor { textShown("Sigma extension not found") }
        composeRule.onNodeWithText("Retry").performClick()
        composeRule.waitFor { session.detailsRequests("9999") == 2 }
    }

    @Test
    fun pageSubscribesAndUnsubscribesLiveDataAndReceivesLiveMessages() {
        val bridge = openForm()
        // A blank key is skipped, so "temp" is still the first key and goes as "subscribe". Keys
        // sent together each go with their own key and operator.
        val keys = (1..6).map { "k$it" }
        // The list is " ", temp, k1 to k6. With the blank dropped that makes seven pub/sub calls,
        // each key prefixed with IO_77_ from the app id.
        bridge.liveStreamControl("""{"operation":"subscribe","pskeys":[" ","temp",${keys.joinToString(",") { "\"$it\"" }}]}""")
        composeRule.waitFor { wmsCalls().size == 7 }
        assertEquals(setOf("IO_77_temp" to "subscribe") + keys.map { "IO_77_$it" to "resubscribe" }, wmsCalls().toSet())
        // Together these two calls add exactly one pub/sub call, for hum.
        bridge.liveStreamControl("""{"action":"subscribe","pskey":"hum"}""")
        bridge.liveStreamControl("""{"pskey":"hum"}""")
        composeRule.waitFor { wmsCalls().size == 8 }
        // After unsubscribing, the same key is sent again instead of being ignored as a duplicate.
        bridge.liveStreamControl("""{"operation":"unsubscribe","pskeys":["temp"]}""")
        bridge.liveStreamControl("""{"operation":"subscribe","pskeys":["temp"]}""")
        composeRule.waitFor { wmsCalls().size == 9 }
        // Later keys on the same page go as resubscribe, temp included when it is sent again.
        assertEquals(listOf("IO_77_hum" to "resubscribe", "IO_77_temp" to "resubscribe"), wmsCalls().drop(7))

        val message = """{"pskey":"IO_77_temp","message":{"value":21}}"""
        // The live message names the prefixed key. The script passes the whole message to the page
        // as a quoted JSON string, along with the IO_77_ prefix.
        LiveMessageEventController.sendEvent(LiveEvent(message))
        composeRule.waitFor { composeRule.shadowWebView().lastEvaluatedJavascript?.contains("receiveLiveData") == true }
        val script = composeRule.shadowWebView().lastEvaluatedJavascript
        assertTrue(script.contains("var liveMsgStr = ${JSONObject.quote(message)};"))
        assertTrue(script.contains("var prefix = \"IO_77_\";"))
    }

    @Test
    fun requestTokenAnswersTheTokenAndDeliversAFreshOneToThePage() {
        val bridge = openForm()
        // With the client token in Prefs empty, requestToken falls back on IOTDelegate.tokenValue;
        // once Prefs holds a token, that token is returned.
        IOTDelegate.tokenValue = "cached-token"
        Prefs.putString("client_token", "")
        assertEquals("cached-token", bridge.requestToken())
        Prefs.putString("client_token", "client-oauth-token-2")
        // The argument is echoed to the page as valParam in the script that delivers the token.
        assertEquals("client-oauth-token-2", bridge.requestToken("after"))
        composeRule.waitFor { composeRule.shadowWebView().lastEvaluatedJavascript?.contains("receiveOauthToken") == true }
        val script = composeRule.shadowWebView().lastEvaluatedJavascript
        assertTrue(script.contains("var tokenVal = 'client-oauth-token-2';"))
        assertTrue(script.contains("var valParam = 'after';"))
        assertTrue(script.contains("window.ZIOT.mobileSigmaUtils.receiveOauthToken(tokenVal, valParam)"))
        assertTrue(script.contains("tokenResolver(tokenVal)"))
        // With no token held and the fetch failing, the page still hears back, with no token.
        IOTDelegate.tokenValue = null
        Prefs.putString("client_token", "")
        assertEquals(null, bridge.requestToken("again"))
        composeRule.waitFor { composeRule.shadowWebView().lastEvaluatedJavascript?.contains("var valParam = 'again';") == true }
        // A missing token reaches the page as an empty string.
        assertTrue(composeRule.shadowWebView().lastEvaluatedJavascript.contains("var tokenVal = '';"))
    }

    @Test
    fun imageInputOpensTheFilePickerWhenTheCameraIsDenied() {
        openForm()
        val webView = composeRule.webViewOrNull()!!
        webView.webChromeClient!!.onShowFileChooser(webView, {}, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val activity = shadowOf(composeRule.activity)
        // An image input first asks for the camera permission.
        composeRule.waitFor { activity.lastRequestedPermission != null }
        val asked = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The denial is fed back through the activity. A chooser wrapping the GET_CONTENT intent
        // then starts, with no camera intents added as initial intents.
        composeRule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        composeRule.waitFor { activity.peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        assertFalse(picker.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
    }

    @Test
    fun signedOutFormShowsTheFailedCallErrorWithoutFollowingToTheSignInPage() {
        // With an empty client token the details call fails with a 302. The error view shows that
        // status, and no request follows the redirect.
        Prefs.putString("client_token", "")
        open("5001")
        composeRule.waitFor { textShown("HTTP 302") }
        assertEquals(listOf("/api/v1/sigma_extensions/5001"), session.backend.requests.map { it.path })
    }

    @Test
    fun refreshTriggerShowsTheBannerWhoseActionHidesItAndReloadsThePage() {
        val subscribe = """{"operation":"subscribe","pskeys":["temperature"]}"""
        // One subscribed key on the first page gives a baseline of one pub/sub call.
        openForm().liveStreamControl(subscribe)
        composeRule.waitFor { wmsCalls().size == 1 }
        val firstPage = composeRule.webViewOrNull()
        // The refreshed flag is set here so the test can check that the refresh clears it.
        Prefs.putBoolean("refreshed", true)
        RefreshTriggerEventController.sendEvent(RefreshTriggerEvent("Company settings changed", GlobalBannerNotificationApi.company_settings.name))
        composeRule.waitFor { textShown("Company settings changed") }
        composeRule.onNodeWithText("Refresh").performClick()
        // The Refresh action hides the banner, fetches the details again and calls refreshContext
        // once.
        composeRule.waitFor { !textShown("Company settings changed") && session.detailsRequests("5001") == 2 }
        assertEquals(1, contextRefreshes)
        assertFalse(Prefs.getBoolean("refreshed"))
        // The same URL loads again in a new WebView; its finish ends the spinner and its key subscribes anew.
        composeRule.waitFor { composeRule.webViewOrNull()?.takeIf { it !== firstPage }?.let { composeRule.shadowWebView().lastLoadedUrl } != null }
        val page = composeRule.webViewOrNull()!!
        assertEquals(session.backend.url + "/iotmobilesigma/extension/5001", composeRule.shadowWebView().lastLoadedUrl)
        // The finish is signalled by hand so the test can see it end the indeterminate progress
        // bar.
        page.webViewClient.onPageFinished(page, page.url)
        composeRule.waitFor { composeRule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        (composeRule.shadowWebView().getJavascriptInterface("Android") as IAMTokenBridge).liveStreamControl(subscribe)
        composeRule.waitFor { wmsCalls().size == 2 }
        // Both pages send temperature as their first key, so the rebuilt page tracks its keys from
        // scratch.
        assertEquals(List(2) { "IO_77_temperature" to "subscribe" }, wmsCalls())
    }
}
