package com.zoho.iot.networkutils

import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.stubserver.StubBackend
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiFilterFieldValueFetcherTest {
    private val backend = StubBackend().start()
    private val fetcher = ApiFilterFieldValueFetcher()
    private val keys = AllowedValueKeyMeta(propKey = "id", propLabel = "name")

    @Before
    fun setUp() {
        Prefs.init(RuntimeEnvironment.getApplication())
        Prefs.putString("domainurl", backend.url)
        Prefs.putString("loginuser", "admin")
        Prefs.putString("iam_token", "admin-oauth-token-1")
        IOTDelegate.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = backend.stop()

    // The search URL as FilterStateManager.buildDynamicSearchUrl writes it.
    private fun searchUrl(module: String, text: String) = "/api/v1/modules/$module/records?filter=" + URLEncoder.encode(
        """{"conditions":{"1":{"field":{"api_name":"name"},"comparator":"contains","value":"$text"}},"condition_text":"(1)"}""",
        "UTF-8",
    )

    @Test
    fun searchedDynamicValuesLoadWithTheirKeysAndLabels() = runBlocking {
        val state = fetcher.fetchFieldValue(searchUrl("locations", "chennai"), 113, "locations", keys)
        val values = (state as FiledValueResponseState.Success).values.allowedValues.map { it.allowedValue }
        assertEquals(listOf("4001" to "Chennai Plant", "4002" to "Chennai Warehouse"), values.map { it.secondary to it.label })
    }

    @Test
    fun noMatchIsEmptyAndFailuresAreErrors() = runBlocking {
        assertEquals(FiledValueResponseState.Empty, fetcher.fetchFieldValue(searchUrl("locations", "oslo"), 113, "locations", keys))
        val unknown = fetcher.fetchFieldValue(searchUrl("pumps", "x"), 113, "pumps", keys)
        assertEquals("No such module: pumps", (unknown as FiledValueResponseState.Error).error)
        val noKeys = fetcher.fetchFieldValue(searchUrl("locations", "x"), 113, "locations", null)
        assertEquals(FiledValueResponseState.Error::class, noKeys::class)
    }
}
