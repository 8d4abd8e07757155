/*
 * Exercises the client's authorized GET against a local StubBackend server, covering
 * domain-redirect handling and how fetchFreshToken picks the client or admin token from Prefs.
 * setUp stores the server URL and both tokens in Prefs, initialises IOTDelegate and clears its
 * admin token, and tearDown stops the server. Each test therefore starts from the same stored
 * domain with no cached admin token.
 */
package com.zoho.iot.networkutils.ktor

import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.networkutils.Resource
import com.zoho.iot.stubserver.StubBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KtorHttpClientTest {
    /**
     * Started when the test instance is built, so every test method gets its own server and port;
     * backend.url is what setUp stores as the domain.
     */
    private val backend = StubBackend().start()

    @Before
    fun setUp() {
        Prefs.init(RuntimeEnvironment.getApplication())
        Prefs.putString("domainurl", backend.url)
        Prefs.putString("iam_token", "admin-oauth-token-1")
        Prefs.putString("client_portal_id", "portal-7001")
        Prefs.putString("client_token", "client-oauth-token-1")
        IOTDelegate.init(RuntimeEnvironment.getApplication())
        // Cleared so the admin path of fetchFreshToken has to fetch again, and the test can see
        // what it stores.
        IOTDelegate.adminToken = null
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun domainRedirectSwapsTheDomainAndRetriesThere() = runBlocking {
        Prefs.putString("loginuser", "client")
        // The server now names localhost:port as the org host, while the stored domain uses
        // 127.0.0.1. The two differ only in host name, and the first call shows this host alone is
        // not followed.
        backend.orgHost = "localhost:${backend.port}"
        val moved = "http://localhost:${backend.port}"
        // A host that is none of the stored domains is not taken, and the token is not sent there.
        ApiRepository().authorizedGet("/api/v1/sigma_extensions/5001")
        assertEquals(listOf(backend.url, "127.0.0.1:${backend.port}"), listOf(Prefs.getString("domainurl"), backend.requests.single().host))
        backend.requests.clear()

        Prefs.putString("portaldefaultdomainurl", moved)
        val result = ApiRepository().authorizedGet("/api/v1/sigma_extensions/5001")

        assertEquals(Resource.Status.SUCCESS, result.status)
        assertEquals("Energy Console", JSONObject(result.data!!).getJSONObject("sigma_extensions").getString("name"))
        assertEquals(listOf(moved, moved), listOf(Prefs.getString("domainurl"), Prefs.getString("orgUrl")))
        assertEquals(listOf(moved, moved), listOf(IOTDelegate.appRoute?.APP_URL, IOTDelegate.appUrl))
        assertEquals(listOf("127.0.0.1:${backend.port}", "localhost:${backend.port}"), backend.requests.map { it.host })
        // Every request, before and after the swap, carries the same client token.
        assertEquals(setOf("Zoho-oauthtoken client-oauth-token-1"), backend.requests.map { it.header("Authorization") }.toSet())
    }

    @Test
    fun fetchFreshTokenUsesClientSdkOnlyForClientUsers() = runBlocking {
        Prefs.putString("loginuser", "client")
        assertEquals("client-oauth-token-1", fetchFreshToken())
        // Any other value, unset included, takes the admin sign-in.
        Prefs.putString("loginuser", "")
        assertEquals("admin-oauth-token-1", fetchFreshToken())
        // The admin path also caches what it fetched in IOTDelegate.adminToken, which setUp had
        // cleared.
        assertEquals("admin-oauth-token-1", IOTDelegate.adminToken?.token)
    }
}
