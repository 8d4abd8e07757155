/*
 * Calls ApiFilterFieldValueFetcher against a StubBackend. One test goes end to end through
 * FilterStateManager, and the other calls the fetcher directly for no match, an unknown module,
 * missing keys and an unreachable server. setUp must write the domain, login user and token into
 * Prefs and then init IOTDelegate, so that requests reach the backend signed as admin.
 */
package com.zoho.iot.networkutils

import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.stubserver.StubBackend
import com.zoho.iot.filter.FieldWrapperMeta
import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.filter.FilterFieldState
import com.zoho.iot.filter.FilterStateManager
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.FieldValueResponseState
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout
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
    /**
     * Started when the test instance is built, so each test has its own backend. tearDown stops
     * it.
     */
    private val backend = StubBackend().start()
    private val fetcher = ApiFilterFieldValueFetcher()
    /**
     * The fetcher needs these keys to read the records. With null it reports an Error (566).
     */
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

    @Test
    fun searchedDynamicValuesReachTheFilterSheetsField() = runBlocking {
        val manager = FilterStateManager()
        // The search runs on Dispatchers.IO, so handleEvent returns before the network call ends
        // and the test waits on the flow instead.
        manager.init(CoroutineScope(Dispatchers.IO), fetcher)
        val field = DynamicAllowedValueList(
            id = "loc", label = "Location", apiName = "location", uiType = 113,
            moduleApiName = "locations", url = "/api/v1/modules/locations/records",
        )
        // A single call supplies the field and its value keys, with the tab state left Idle.
        manager.syncFromMviState(
            FilterFieldState.Data(FieldWrapperMeta(false, listOf(field))), FilterFieldState.Idle, false, mapOf("loc" to keys),
        )
        manager.handleEvent(FilterEvent.DynamicAllowedValueSearch("loc", "chennai"))

        val loaded = withTimeout(5000) {
            // A search fills searchingValues, not fieldValue. The wait ends at the first Data or
            // fails after 5 seconds.
            manager.filterFields.map { dynamicField(it)?.searchingValues }.first { it is FieldValueResponseState.Data }
        }
        val values = (loaded as FieldValueResponseState.Data).value.allowedValues.map { it.allowedValue }
        assertEquals(listOf("4001" to "Chennai Plant", "4002" to "Chennai Warehouse"), values.map { it.secondary to it.label })
    }

    /**
     * Null when the state is not Data or the field is not dynamic. single throws if the list holds
     * more than one field.
     */
    private fun dynamicField(state: FilterFieldState) =
        (state as? FilterFieldState.Data)?.fields?.fields?.single() as? DynamicAllowedValueList

    // A search URL as FilterStateManager.buildDynamicSearchUrl writes it.
    private fun searchUrl(module: String, text: String) = "/api/v1/modules/$module/records?filter=" + URLEncoder.encode(
        """{"conditions":{"1":{"field":{"api_name":"name"},"comparator":"contains","value":"$text"}},"condition_text":"(1)"}""",
        "UTF-8",
    )

    @Test
    fun noMatchIsEmptyAndFailuresAndAnUnreachableServerAreErrors() = runBlocking {
        // A search with no matches is Empty, not Data with an empty list.
        assertEquals(FiledValueResponseState.Empty, fetcher.fetchFieldValue(searchUrl("locations", "oslo"), 113, "locations", keys))
        val unknown = fetcher.fetchFieldValue(searchUrl("pumps", "x"), 113, "pumps", keys)
        // The backend's error message for an unknown module is passed through unchanged.
        assertEquals("No such module: pumps", (unknown as FiledValueResponseState.Error).error)
        val noKeys = fetcher.fetchFieldValue(searchUrl("locations", "x"), 113, "locations", null)
        assertEquals(FiledValueResponseState.Error::class, noKeys::class)
        // An unreachable server is NO_INTERNET in the app's JSON GET, which the fetcher reports with code 0.
        backend.stop()
        val offline = fetcher.fetchFieldValue(searchUrl("locations", "x"), 113, "locations", keys)
        // Stopped just before this call, so the connection fails.
        assertEquals(0, (offline as FiledValueResponseState.Error).errorCode)
    }
}
