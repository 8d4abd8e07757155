/*
 * Sends plain OkHttp GETs through IOTAPIClient's client to a StubBackend and checks what its
 * interceptors did. The checks cover the Authorization header chosen by loginuser, the added
 * headers, gzip inflation and the token cached in IOTDelegate. They also cover how a sign-in
 * redirect, a timeout and an unreachable server are turned into JSON error responses with their
 * own status codes. IOTDelegate keeps its tokens across tests, so setUp clears them after pointing
 * domainurl at the backend.
 */
package com.zoho.iot.networkutils

import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.gobalNotification.global_banner_ui.CatchHtmlResponseEventController
import com.zoho.iot.stubserver.StubBackend
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IOTTokenInterceptorTest {
    private val backend = StubBackend().start()
    /**
     * A single client built once per test.
     */
    private val client = IOTAPIClient.providesOkHttpClient()
    private val path = "/api/v1/modules/locations/records"

    @Before
    fun setUp() {
        Prefs.init(RuntimeEnvironment.getApplication())
        Prefs.putString("domainurl", backend.url)
        IOTDelegate.init(RuntimeEnvironment.getApplication())
        // The session is one object for the whole run: forget the tokens that other tests left.
        IOTDelegate.tokenValue = null
        IOTDelegate.adminToken = null
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * One blocking GET of the records path. A copy of the client can be passed in to change its
     * timeouts.
     */
    private fun get(okHttp: OkHttpClient = client) =
        okHttp.newCall(Request.Builder().url(backend.url + path).build()).execute()

    /**
     * Client sign-in data. With loginuser "admin" it must not take the place of the admin token.
     */
    private fun signInClient() {
        Prefs.putString("client_portal_id", "portal-7001")
        Prefs.putString("client_token", "client-oauth-token-1")
    }

    @Test
    fun adminRequestIsSignedByIamSdkAndItsGzipBodyInflated() {
        Prefs.putString("loginuser", "admin")
        Prefs.putString("iam_token", "admin-oauth-token-1")
        signInClient()
        val response = get()
        val sent = backend.requests.single()
        assertEquals("Zoho-oauthtoken admin-oauth-token-1", sent.header("Authorization"))
        assertEquals("Android", sent.header("X-AccessFrom"))
        // The client asks for gzip itself, so OkHttp does not inflate the body for it.
        assertEquals("gzip", sent.header("Accept-Encoding"))
        assertEquals("admin-oauth-token-1", IOTDelegate.adminToken?.token)
        // The body was inflated before it reached the caller, so Content-Encoding is gone and the
        // JSON parses with 5 records.
        assertNull(response.header("Content-Encoding"))
        assertEquals(5, JSONObject(response.body!!.string()).getJSONArray("data").length())
    }

    @Test
    fun otherUsersAreSignedByClientSdkWhoseTokenIsThenCached() {
        // Any loginuser other than admin is signed with the client token, even when an admin token
        // is stored.
        Prefs.putString("loginuser", "client")
        Prefs.putString("iam_token", "admin-oauth-token-1")
        signInClient()
        get().close()
        // Emptying the stored token changes nothing, because the first request cached it.
        Prefs.putString("client_token", "")
        get().close()
        assertEquals(
            listOf("Zoho-oauthtoken client-oauth-token-1", "Zoho-oauthtoken client-oauth-token-1"),
            backend.requests.map { it.header("Authorization") },
        )
    }

    @Test
    fun unsignedRequestRedirectedToSignInPageBecomesJson504AndFiresHtmlEvent() = runBlocking {
        // loginuser unset and no client user: the request goes out unsigned and the server answers
        // with a 302 to its HTML sign-in page.
        val events = async(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            // Started UNDISPATCHED so that the collector is subscribed before the request fires.
            // The two events it takes are the ones the redirect causes.
            CatchHtmlResponseEventController.events.take(2).toList()
        }
        val response = get()
        assertNull(backend.requests.single().header("Authorization"))
        // The redirect to an HTML page comes back as a 504 whose JSON body carries code "403".
        assertEquals(504, response.code)
        val body = JSONObject(response.body!!.string())
        assertEquals("Html Response Occured", body.getString("message"))
        assertEquals("403", body.getString("code"))
        assertEquals(listOf("", ""), withTimeout(5000) { events.await() })
    }

    @Test
    fun timeoutAndUnreachableServerBecomeJsonErrors() {
        Prefs.putString("loginuser", "admin")
        Prefs.putString("iam_token", "admin-oauth-token-1")
        // The backend answers after 1000 ms, which is longer than the copy's 200 ms read timeout,
        // so the call times out.
        backend.delayMillis = 1000
        val timedOut = get(client.newBuilder().readTimeout(200, TimeUnit.MILLISECONDS).build())
        assertEquals(504, timedOut.code)
        assertEquals("Socket Timeout", JSONObject(timedOut.body!!.string()).getString("message"))

        backend.stop()
        val unreachable = get()
        // Connecting to a stopped backend fails, and the failure is reported as a 400 with code
        // "408" in its body.
        assertEquals(400, unreachable.code)
        val body = JSONObject(unreachable.body!!.string())
        assertEquals("Unable to reach the server. Please check your internet connection.", body.getString("message"))
        assertEquals("408", body.getString("code"))
    }
}
