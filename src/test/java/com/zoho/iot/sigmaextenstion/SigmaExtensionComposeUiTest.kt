/*
 * Checks SigmaExtensionComposeUi, which hosts an extension page in a WebView loaded with inline
 * HTML, against a SigmaTestSession. The tests cover the base URL, the inlined scripts and their
 * order, the two JavaScript bridges, retry after a failed load, and delivery of live messages into
 * the page. The helpers read what the WebView received through Robolectric's ShadowWebView.
 * waitFor runs the main looper until an asynchronous step shows up, and each test gets a fresh
 * session that is closed after it.
 */
package com.zoho.iot.sigmaextenstion

import android.webkit.WebSettings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zoho.iot.gobalNotification.global_banner_ui.LiveEvent
import com.zoho.iot.gobalNotification.global_banner_ui.LiveMessageEventController
import com.zoho.iot.ziotwebviewpoc.web.ZIOTJavaScriptBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SigmaExtensionComposeUiTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()
    private val session = SigmaTestSession()
    private var backs = 0

    @After
    fun tearDown() = session.close()

    /**
     * Mounts the screen for the given extension id; onBack only counts calls into backs.
     */
    private fun open(id: String) = composeRule.setContent {
        SigmaExtensionComposeUi(id, onBack = { backs++ }, viewModel = session.viewModel)
    }

    /**
     * Returns the last loadDataWithBaseURL call, which stays null until the page has been loaded.
     */
    private fun hostPage() = composeRule.shadowWebView().lastLoadDataWithBaseURL

    private fun openExtension() {
        open("5001")
        // The host page names the data in a comment too: wait for the script that sets it.
        composeRule.waitFor { hostPage()?.data?.contains("__DYNAMIC_SIGMA_EXTENSION_DATA__ =") == true }
    }

    @Test
    fun extensionScreenHostsTheAssetPageWithTheExtensionDataAndBothBridges() {
        openExtension()
        val page = hostPage()
        assertEquals("https://sigma-host.example", page.baseUrl)
        // Mixed content is never allowed, so the https base page cannot pull in http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, composeRule.webViewOrNull()!!.settings.mixedContentMode)
        assertTrue(page.data.contains("window.__DYNAMIC_SIGMA_EXTENSION_DATA__ = {\"id\":\"5001\",\"name\":\"Energy Console\",\"mobile_compatible\":true,"))
        // The asset scripts are inlined in order: framework, internal framework, data, adapter.
        val order = listOf("[SIGMA] ZFramework loaded", "ZIOT.mobileSigmaUtils = {", "__DYNAMIC_SIGMA_EXTENSION_DATA__ =", "ZIOT.native = {")
        // Sorting the markers by their position in the page gives back the same list only if they
        // appear in this order. The inner assertion fails first if a marker is missing, since
        // indexOf would give -1.
        assertEquals(order, order.sortedBy { page.data.indexOf(it).also { i -> assertTrue(it, i >= 0) } })
        // The page gets two named bridges: AndroidZIOT, typed ZIOTJavaScriptBridge, and Android,
        // typed IAMTokenBridge.
        assertTrue(composeRule.shadowWebView().getJavascriptInterface("AndroidZIOT") is ZIOTJavaScriptBridge)
        assertTrue(composeRule.shadowWebView().getJavascriptInterface("Android") is IAMTokenBridge)
        composeRule.onNodeWithText("Energy Console").assertExists()
        composeRule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)
    }

    @Test
    fun retryLoadsTheExtensionAgain() {
        // The server does not know id 9999, so the load fails with the not-found message.
        open("9999")
        composeRule.waitFor { composeRule.onAllNodes(hasText("Sigma extension not found")).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Retry").performClick()
        // Retry is proven by a second details request for the same id, not by the UI state.
        composeRule.waitFor { session.detailsRequests("9999") == 2 }
    }

    @Test
    fun liveMessageIsSentToTheExtensionThroughZiotSigma() {
        openExtension()
        // The payload is a map rather than text.
        LiveMessageEventController.sendEvent(LiveEvent(mapOf("pskey" to "temp", "value" to 21)))
        composeRule.waitFor { composeRule.shadowWebView().lastEvaluatedJavascript?.contains("ZIOT.sigma.sendMessage") == true }
        val script = composeRule.shadowWebView().lastEvaluatedJavascript
        // A non-text payload is sent as its JSON.
        assertTrue(script.contains("var liveMsgStr = '{\"pskey\":\"temp\",\"value\":21}';"))
        assertTrue(script.contains("window.ZIOT.sigma.sendMessage(appUuid + '_iot_message', liveData);"))
        // The script names the channel by the page data's top-level appUUID.
        val data = JSONObject(hostPage().data.substringAfter("__DYNAMIC_SIGMA_EXTENSION_DATA__ = ").substringBefore(";\n"))
        // For extension 5001 the server returns this appUUID, and the script's appUuid channel is
        // named from it.
        assertEquals("9a1c2e40-5001-4c1e-9c11-000000005001", data.getString("appUUID"))
    }
}
