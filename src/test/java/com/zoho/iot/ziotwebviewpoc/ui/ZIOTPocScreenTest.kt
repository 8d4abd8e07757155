/*
 * Tests ZIOTPocScreen, which hosts an inline page whose ZIOTJavaScriptBridge runs HTTP requests
 * and answers through the page's __ZIOTNativeApiResponse function. openPoc mounts the screen,
 * waits for the page load and keeps the AndroidZIOT bridge. pageAnswer then sends a request
 * through that bridge and parses the JSON the answer script carries. The tests cover the hosted
 * page, camera permission requests, a GET with a filter param, and non-GET, unknown and cut-off
 * requests.
 */
package com.zoho.iot.ziotwebviewpoc.ui

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zoho.iot.sigmaextenstion.SigmaTestSession
import com.zoho.iot.sigmaextenstion.shadowWebView
import com.zoho.iot.sigmaextenstion.waitFor
import com.zoho.iot.sigmaextenstion.webViewOrNull
import com.zoho.iot.ziotwebviewpoc.web.ZIOTJavaScriptBridge
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZIOTPocScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()
    private val session = SigmaTestSession()
    /**
     * Set in openPoc once the page has loaded.
     */
    private lateinit var bridge: ZIOTJavaScriptBridge

    @Before
    fun openPoc() {
        composeRule.setContent { ZIOTPocScreen(viewModel = session.viewModel) }
        // Waits until a WebView exists and its inline page has been loaded.
        composeRule.waitFor { composeRule.webViewOrNull()?.let { composeRule.shadowWebView().lastLoadDataWithBaseURL } != null }
        bridge = composeRule.shadowWebView().getJavascriptInterface("AndroidZIOT") as ZIOTJavaScriptBridge
    }

    @After
    fun tearDown() = session.close()

    /** Runs a request through the page's bridge and answers what the page's __ZIOTNativeApiResponse receives. */
    private fun pageAnswer(request: JSONObject): JSONObject {
        bridge.executeGetRequest(request.toString())
        // Waits for the answer script for this requestId; that is how several requests in one test
        // are told apart.
        composeRule.waitFor { composeRule.shadowWebView().lastEvaluatedJavascript?.contains("\"requestId\":\"${request.getString("requestId")}\"") == true }
        val script = composeRule.shadowWebView().lastEvaluatedJavascript
        // The answer is passed as a single-quoted JS string; this takes the text between the
        // call's opening quote and its last closing one.
        val literal = script.substringAfter("__ZIOTNativeApiResponse('").substringBeforeLast("');")
        // Undoes the string escaping: a backslash followed by n becomes a newline, and any other
        // escaped character stands for itself.
        return JSONObject(Regex("""\\(.)""").replace(literal) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] })
    }

    @Test
    fun pocScreenHostsThePhase1PageWithTheZiotBridge() {
        val page = composeRule.shadowWebView().lastLoadDataWithBaseURL
        assertEquals("https://app.service.example", page.baseUrl)
        assertTrue(page.data.contains("[SIGMA] ZFramework loaded"))
        assertTrue(page.data.contains("window.__ZIOTNativeApiResponse = function"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, composeRule.webViewOrNull()!!.settings.mixedContentMode)
    }

    @Test
    fun pagesCameraRequestIsDeniedWhileTheAppHasNoCameraPermission() {
        // Stays null until the chrome client grants or denies the request.
        var answer: List<String>? = null
        composeRule.webViewOrNull()!!.webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://app.service.example")
            // The page asks for video capture only.
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = resources.toList() }
            override fun deny() { answer = emptyList() }
        })
        composeRule.waitFor { answer != null }
        // The camera permission is not granted to the app, so deny is called and grant is not.
        assertEquals(emptyList<String>(), answer)
    }

    @Test
    fun pageGetRequestAnswersTheServersJson() {
        // The value goes as the page gives it; its '&' must not split it.
        val filter = """{"conditions":{"1":{"field":{"api_name":"city"},"comparator":"equal","value":"Chennai"},""" +
            """"2":{"field":{"api_name":"name"},"comparator":"not_contains","value":"R&D"}}}"""
        // The request fields are nested under request, and params is a JSON object.
        val answer = pageAnswer(JSONObject().put("requestId", "r1").put("request", JSONObject()
            .put("url", session.backend.url + "/api/v1/modules/locations/records").put("method", "GET")
            .put("params", JSONObject().put("filter", filter))))
        assertEquals(true, answer.getBoolean("success"))
        assertEquals(200, answer.getInt("status"))
        assertEquals(2, answer.getJSONObject("response").getJSONArray("data").length())
        // Reading the query back shows the filter arrived as a single value.
        assertEquals(filter, session.backend.requests.last().query["filter"])
    }

    @Test
    fun nonGetAndFailedRequestsAnswerTheirErrors() {
        // Here the fields sit at the top level rather than under request. A POST answers with
        // success false and status 400.
        val post = pageAnswer(JSONObject().put("requestId", "r2").put("url", session.backend.url + "/x").put("method", "POST"))
        assertEquals(false, post.getBoolean("success"))
        assertEquals(400, post.getInt("status"))
        // No method is given; the unknown path answers 500 and passes the server's message
        // through.
        val missing = pageAnswer(JSONObject().put("requestId", "r3").put("url", session.backend.url + "/api/v1/nothing"))
        assertEquals(false, missing.getBoolean("success"))
        assertEquals(500, missing.getInt("status"))
        assertTrue(missing.getJSONObject("error").getString("message").contains("No such API"))
        // A server that drops the connection part way through the body.
        val cut = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Reads the request once, then declares 100 bytes of body but sends only a few before use
        // closes the socket.
        thread { cut.accept().use { it.getInputStream().read(ByteArray(8192)); it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"data\"".toByteArray()) } }
        val dropped = pageAnswer(JSONObject().put("requestId", "r4").put("url", "http://127.0.0.1:${cut.localPort}/api/v1/records"))
        assertEquals(false, dropped.getBoolean("success"))
        // Closed only after the answer, by which time the thread's accept has returned.
        cut.close()
    }
}
