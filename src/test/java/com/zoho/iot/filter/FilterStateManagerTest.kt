/*
 * Drives FilterStateManager only through handleEvent, using one field of each kind (text, date,
 * time, date-time, static values, pick list, dynamic values), and checks the field states, the
 * Clear and Apply flags and the filter JSON that result. Each test builds a fresh manager with
 * manager(). Its Unconfined scope runs launched work on the calling thread until that work
 * suspends, and the fetcher never suspends, so an event's effects can be read as soon as send
 * returns. The fetcher answers with the mutable answer, and the callbacks capture the applied JSON
 * and count clear-all calls. Fields and the allowedValuesFilterKey entries are set before any
 * event, because list picks go into the JSON under those keys.
 */
package com.zoho.iot.filter

import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.FilterEvent.*
import com.zoho.iot.main.StartFilterFields
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.AllowedValue
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.ComparatorMeta
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState.AllowedValueList
import com.zoho.iot.models.records.ListFieldValueState.SimplePickList
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.networkutils.FiledValueResponseState
import com.zoho.iot.utils.IOTUtils
import com.zoho.iot.utils.OperattorKey
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import records.filter.FieldValueEnableState

@RunWith(RobolectricTestRunner::class)
class FilterStateManagerTest {

    /**
     * Every field shares these comparators and a test picks one by its display text through
     * GetFieldComparator. The first element of the pair is what goes into the JSON, so Today is
     * written as "equal" with a token value (see the day condition at 146).
     */
    private val comps = listOf(
        ComparatorMeta("equal" to "is", true),
        ComparatorMeta("between" to OperattorKey.betweenText),
        ComparatorMeta("equal" to OperattorKey.today),
    )
    /**
     * Wraps an AllowedValue built from id, secondary and label. Status picks reach the JSON as
     * their secondary and label ("on", "Online"), while the dynamic merge check compares ids.
     */
    private fun value(id: String, secondary: String, label: String) =
        SelectableAllowedValue(AllowedValue(id, secondary, label))
    private val online = value("1", "on", "Online")
    private val pump = value("7", "p7", "Pump 7")
    /**
     * The dynamic field's URL already has a query string, so the search URL at 219 appends its
     * filter with "&".
     */
    private val devicesUrl = "http://127.0.0.1/devices?per_page=10"

    /**
     * JSON conditions follow this list's order, not the order in which fields were selected. The
     * dynamic field's uiType 113 and module "devices" match what loadDevices sends.
     */
    private val fields = listOf(
        TextTypeFieldMeta("t", "Name", "name", comparator = comps),
        TimeZoneField.DateSelectionFieldMeta("d", "Day", "day", comparator = comps),
        TimeZoneField.TimeSelectionFieldMeta("tm", "Hour", "hour", comparator = comps),
        TimeZoneField.DateAndTimeSelectionFieldMeta("dt", "Stamp", "stamp", comparator = comps),
        AllowedValuesFieldType("a", "Status", "status", comparator = comps,
            fieldValue = AllowedValueList(listOf(online, value("2", "off", "Offline")))),
        PickListField("p", "Kind", "kind", comparator = comps,
            fieldValue = SimplePickList(listOf(SelectablePicker("k1", "Pump"), SelectablePicker("k2", "Valve")))),
        DynamicAllowedValueList("dy", "Device", "device", comparator = comps, uiType = 113,
            moduleApiName = "devices", url = devicesUrl),
    )

    // The fetcher answers with whatever the test puts here and records the URLs it was asked for.
    private var answer: FiledValueResponseState = FiledValueResponseState.Empty
    private val fetchedUrls = mutableListOf<String>()
    /**
     * Ignores uiType, module and keys. It returns whatever answer holds at call time and then
     * records the URL, so a test sets answer before it sends a fetch event.
     */
    private val fetcher = object : FilterFieldValueFetcher {
        override suspend fun fetchFieldValue(url: String, uiType: Int, moduleApi: String, allowedValueKeyMeta: AllowedValueKeyMeta?) =
            answer.also { fetchedUrls += url }
    }
    /**
     * Receives the JSON given to the apply callback. It stays null when validation stops an apply
     * (173).
     */
    private var appliedJson: String? = null
    /**
     * Counts clear-all callbacks. ClearFilters(listOf("a")) leaves it alone and ClearFilters(null)
     * adds one, which is why 205 expects 1.
     */
    private var clearedCount = 0

    /**
     * The value keys map a list pick to a JSON object: with ("status_id", "status") the pick
     * online becomes {"status_id":"on","status":"Online"}, so its secondary goes under the first
     * key and its label under the second.
     */
    private fun manager() = FilterStateManager().apply {
        init(CoroutineScope(Dispatchers.Unconfined), fetcher, { appliedJson = it }, { clearedCount++ })
        setFilterFields(FilterFieldState.Data(FieldWrapperMeta(false, fields)))
        allowedValuesFilterKey["a"] = AllowedValueKeyMeta("status_id", "status")
        allowedValuesFilterKey["p"] = AllowedValueKeyMeta("kind", "kind")
        allowedValuesFilterKey["dy"] = AllowedValueKeyMeta("id", "name")
    }

    /**
     * Index -1 reads the main list in filterFields, and any other index reads that tab's state in
     * mapFilterFields. It throws if the state is not Data or if no field has the id.
     */
    private fun FilterStateManager.field(id: String, index: Int = -1): FieldMeta {
        val state = if (index == -1) filterFields.value else mapFilterFields.value[index]
        return (state as FilterFieldState.Data).fields.fields.first { it.id == id }
    }

    /**
     * An unchecked cast to the expected subtype, so asking for the wrong type fails with
     * ClassCastException.
     */
    private inline fun <reified T> FilterStateManager.typed(id: String, index: Int = -1) = field(id, index) as T

    /**
     * Handles the events one after another, all on the same index.
     */
    private fun FilterStateManager.send(vararg events: FilterEvent, index: Int = -1) =
        events.forEach { handleEvent(it, index) }

    /**
     * Sets a Success answer and then asks for it with the same URL, uiType and module as the
     * dynamic field, so the field's value becomes Data holding these values.
     */
    private fun FilterStateManager.loadDevices(vararg values: SelectableAllowedValue) {
        answer = FiledValueResponseState.Success(AllowedValueList(values.toList()))
        send(FetchFilterValue("dy", devicesUrl, 113, "devices"))
    }

    @Test
    fun selectingFieldsChoosingComparatorsAndEnteringValuesFillsEveryFieldType() {
        val m = manager()
        // With nothing selected, both Clear and Apply start off.
        assertFalse(m.enableClearFilter.value || m.enableFilterApplyButton.value)
        // The devices are loaded first so that the later UpdateSelectedDynamicAllowedValues has a
        // value in Data to tick.
        m.loadDevices(pump)
        val millis = 1714559400000L
        m.send(
            *fields.map { OnSelectionField(true, it.id) }.toTypedArray(),
            UpdateTextValue("t", "pump", false, ""),
            UpdateTextValue("d", "2024-05-01T10:30", true, "01 May 2024"),
            UpdateTextValue("tm", millis.toString(), true, ""),
            UpdateTextValue("dt", "2024-05-01T10:30", true, "01 May 2024 10:30"),
            UpdateSelectedAllowedValues(true, "a", online),
            UpdatePickListSelectedValues(true, "p", SelectablePicker("k1", "Pump")),
            UpdateSelectedDynamicAllowedValues(true, "dy", pump),
            UpdateCheckedPickListValues("p"),
            GetFieldComparator("a", OperattorKey.today),
        )
        assertTrue(m.enableClearFilter.value && m.enableFilterApplyButton.value)
        assertEquals(FilterFieldActionState.SELECTED, m.field("t").fieldActionState)
        assertEquals("pump", m.typed<TextTypeFieldMeta>("t").fieldValue.textValue)
        val date = m.typed<TimeZoneField.DateSelectionFieldMeta>("d")
        assertEquals("2024-05-01T10:30" to "01 May 2024", date.fieldValue.fieldValue to date.formatedDisplayValue)
        // The time field stores the millis text converted with "hh:mm a", not the raw digits it
        // was given.
        assertEquals(IOTUtils.convertMillisToDate(millis, "hh:mm a"),
            m.typed<TimeZoneField.TimeSelectionFieldMeta>("tm").fieldValue.fieldValue)
        assertEquals("01 May 2024 10:30", m.typed<TimeZoneField.DateAndTimeSelectionFieldMeta>("dt").formatedDisplayValue)
        assertTrue(m.typed<AllowedValuesFieldType>("a").fieldValue.allowedValues.first().isChecked)
        // Done on the picker makes the ticked pick the chosen one.
        assertTrue(m.typed<PickListField>("p").fieldValue.picks.first().let { it.isChecked && it.isSelected })
        val devices = m.typed<DynamicAllowedValueList>("dy").fieldValue as FieldValueResponseState.Data
        assertTrue(devices.value.allowedValues.single().isChecked)
        // An operator that takes no value disables the value area.
        val status = m.field("a")
        // Selection is kept per comparator, and second is the display text that GetFieldComparator
        // matched.
        assertEquals(OperattorKey.today, status.comparator.single { it.isSelected }.comparator.second)
        assertEquals(FieldValueEnableState.DISABLE, status.valueEnableState)

        // Deselecting every field turns both flags off again.
        m.send(*fields.map { OnSelectionField(false, it.id) }.toTypedArray())
        assertFalse(m.enableClearFilter.value || m.enableFilterApplyButton.value)
    }

    @Test
    fun applyBuildsTheFilterJsonAndReportsIt() {
        val m = manager()
        m.send(
            OnSelectionField(true, "t"), UpdateTextValue("t", "pump", false, ""),
            OnSelectionField(true, "a"), UpdateSelectedAllowedValues(true, "a", online),
            OnSelectionField(true, "d"), GetFieldComparator("d", OperattorKey.today),
            ApplyFilters,
        )
        // Fields were selected in the order t, a, d, but the conditions are numbered name, day,
        // status, which is their order in fields. condition_text joins every number with AND, and
        // ${'$'} writes a literal dollar sign inside the raw string.
        val expected = """{"condition_text":"(1 AND 2 AND 3)","conditions":{""" +
            """"1":{"field":{"api_name":"name"},"comparator":"equal","value":"pump"},""" +
            """"2":{"field":{"api_name":"day"},"comparator":"equal","value":{"value":"${'$'}{TODAY}"}},""" +
            """"3":{"field":{"api_name":"status"},"comparator":"equal","value":[{"status_id":"on","status":"Online"}]}}}"""
        assertEquals(expected, m.filterStringState.value)
        assertEquals(expected, appliedJson)
        // One count per written condition.
        assertEquals(3, m.filtersAppliedCount.value)
        assertTrue(m.isFilterApplied.value)
        assertEquals(FilterFieldActionState.APPLIED, m.field("a").fieldActionState)

        // The start's static lists have value keys as well, so their picks reach the filter.
        val start = FilterStateManager().apply {
            // Without the two callbacks init uses its defaults. syncFromMviState supplies the
            // start's fields and its own valueKeys, in place of filling allowedValuesFilterKey by
            // hand.
            init(CoroutineScope(Dispatchers.Unconfined), fetcher)
            val state = FilterFieldState.Data(FieldWrapperMeta(false, StartFilterFields.fields))
            syncFromMviState(state, state, false, StartFilterFields.valueKeys)
        }
        start.send(OnSelectionField(true, "status"), UpdateSelectedAllowedValues(true, "status", value("active", "active", "Active")),
            OnSelectionField(true, "model"), UpdatePickListSelectedValues(true, "model", SelectablePicker("TS-100", "TS-100")), ApplyFilters)
        // These keys write a single label entry per pick, as opposed to the status_id and status
        // pair above. The message argument prints the whole JSON when the check fails.
        assertTrue(start.filterStringState.value, start.filterStringState.value.contains("""[{"status":"Active"}]""") &&
            start.filterStringState.value.contains("""[{"model":"TS-100"}]"""))
    }

    @Test
    fun applyWithoutAnyValueMarksTheSelectedFieldsAndAppliesNothing() {
        val m = manager()
        // Fields that are selected but have no value fail validation, so Apply marks each of them,
        // never calls the apply callback and leaves the string and the count empty.
        m.send(OnSelectionField(true, "t"), OnSelectionField(true, "a"), ApplyFilters)
        assertEquals("Please select a value", m.field("t").errorText)
        assertEquals("Please select a value", m.field("a").errorText)
        assertTrue(m.filterValidationErrorOccurred.value)
        assertNull(appliedJson)
        assertEquals("", m.filterStringState.value)
        assertEquals(0, m.filtersAppliedCount.value)
    }

    @Test
    fun clearOneFieldAListOfFieldsAndAll() {
        val m = manager()
        // Clearing a list that names only "a" applies the rest again, so the count drops from 2 to
        // 1 and the JSON loses the status condition.
        m.send(
            OnSelectionField(true, "t"), UpdateTextValue("t", "pump", false, ""),
            OnSelectionField(true, "a"), UpdateSelectedAllowedValues(true, "a", online),
            ApplyFilters,
            ClearFilters(listOf("a")),
        )
        // The rest is applied again without the cleared field.
        assertEquals(FilterFieldActionState.UN_SELECTED, m.field("a").fieldActionState)
        assertFalse(m.typed<AllowedValuesFieldType>("a").fieldValue.allowedValues.any { it.isSelected || it.isChecked })
        assertEquals(1, m.filtersAppliedCount.value)
        assertFalse(m.filterStringState.value.contains("status"))

        // ClearFieldValue empties the value but keeps the field selected.
        m.send(ClearFieldValue("t"))
        assertEquals("", m.typed<TextTypeFieldMeta>("t").fieldValue.textValue)
        // A cleared list value is unticked too, so Done or Apply does not choose it again.
        m.send(OnSelectionField(true, "p"), UpdatePickListSelectedValues(true, "p", SelectablePicker("k1", "Pump")),
            UpdateCheckedPickListValues("p"), ClearFieldValue("p"), UpdateCheckedPickListValues("p"))
        // Had the tick survived, the second UpdateCheckedPickListValues would have chosen k1
        // again.
        assertFalse(m.typed<PickListField>("p").fieldValue.picks.any { it.isSelected || it.isChecked })

        // Clearing with null resets every field and the flags, and it is the only clear here that
        // fires the clear callback.
        m.send(ClearFilters(null))
        assertEquals(FilterFieldActionState.UN_SELECTED, m.field("t").fieldActionState)
        assertEquals(0, m.filtersAppliedCount.value)
        assertEquals("", m.filterStringState.value)
        assertFalse(m.isFilterApplied.value || m.enableClearFilter.value || m.enableFilterApplyButton.value)
        assertEquals(1, clearedCount)
    }

    @Test
    fun searchFieldsByLabelValuesLocallyAndDynamicValuesThroughTheFetcher() {
        val m = manager()
        // The match ignores case: "ON" keeps Online and drops Offline.
        m.send(AllowedValueSearch("a", "ON"))
        val status = m.typed<AllowedValuesFieldType>("a")
        assertEquals(listOf("Online"), status.fieldValue.allowedValues.map { it.allowedValue.label })
        // A local search narrows the values themselves; the pickers keep isValueSearchOn for searchingValues.
        assertTrue(status.allowedValueSearch && !status.isValueSearchOn)

        // A dynamic search goes to the fetcher instead of filtering locally: it sends a "contains"
        // condition on name, URL-encoded as UTF-8, and exactly one URL is requested.
        m.send(DynamicAllowedValueSearch("dy", "pump 7"))
        val filter = """{"conditions":{"1":{"field":{"api_name":"name"},"comparator":"contains","value":"pump 7"}},"condition_text":"(1)"}"""
        assertEquals("$devicesUrl&filter=" + URLEncoder.encode(filter, "UTF-8"), fetchedUrls.single())

        // Field search matches labels, so "stat" leaves only Status.
        m.send(FilterSearch(true, "stat"))
        assertTrue(m.isFilterSearchOn.value)
        val found = (m.searchFilterFields.value as FilterFieldState.Data).fields.fields
        assertEquals(listOf("Status"), found.map { it.label })
    }

    @Test
    fun dynamicValuesLoadAndKeepSelectionsAcrossEmptyAndErrorAnswers() {
        val m = manager()
        val valve = value("8", "v8", "Valve 8")
        m.loadDevices(pump, valve)
        // Valve is ticked, and the next page does not contain it.
        m.send(UpdateSelectedDynamicAllowedValues(true, "dy", valve))
        // A new page without the ticked value keeps it, appended and chosen.
        m.loadDevices(pump, value("9", "s9", "Sensor 9"))
        val merged = (m.typed<DynamicAllowedValueList>("dy").fieldValue as FieldValueResponseState.Data).value.allowedValues
        // The new page's order (7, 9) comes first and the ticked value that was missing is
        // appended last.
        assertEquals(listOf("7", "9", "8"), merged.map { it.allowedValue.id })
        assertTrue(merged.last().let { it.isChecked && it.isSelected })

        // An Error answer replaces the field's value with an Error carrying the same message and
        // code.
        answer = FiledValueResponseState.Error("boom", 500)
        m.send(FetchFilterValue("dy", devicesUrl, 113, "devices"))
        assertEquals(FieldValueResponseState.Error("boom", 500), m.typed<DynamicAllowedValueList>("dy").fieldValue)

        // An Empty answer likewise turns the field's value into Empty.
        answer = FiledValueResponseState.Empty
        m.send(FetchFilterValue("dy", devicesUrl, 113, "devices"))
        assertEquals(FieldValueResponseState.Empty, m.typed<DynamicAllowedValueList>("dy").fieldValue)
    }

    @Test
    fun restorePreviouslyAppliedFieldsAndKeepTabsApart() {
        val m = manager()
        // Tab 0 gets its own field state, and the send calls with index = 0 change only that tab.
        m.setMapFilterFields(0, FilterFieldState.Data(FieldWrapperMeta(false, fields)))
        m.send(OnSelectionField(true, "t"), index = 0)
        // The tab's Apply flag counts the selection just made.
        assertTrue(m.enableFilterApplyButton.value)
        m.send(UpdateTextValue("t", "pump", false, ""), ApplyFilters, OnSelectionField(false, "t"), index = 0)
        // Deselecting after Apply leaves the tab UN_SELECTED, while the main list at 257 and 258
        // was never touched.
        assertEquals(FilterFieldActionState.UN_SELECTED, m.field("t", 0).fieldActionState)
        assertNull(m.field("t").fieldActionState)
        assertEquals("", m.typed<TextTypeFieldMeta>("t").fieldValue.textValue)

        // Sent without an index, yet the check reads tab 0: the field applied there comes back
        // APPLIED with its value.
        m.send(UpdatePreviouslyFilterIds)
        val restored = m.typed<TextTypeFieldMeta>("t", 0)
        assertEquals(FilterFieldActionState.APPLIED, restored.fieldActionState)
        assertEquals("pump", restored.fieldValue.textValue)
    }

    @Test
    fun betweenDatesAndTimeTokens() {
        // The text is split at the dash: the part before it becomes timeMilli and fieldValue, and
        // the part after it becomes endDate's fieldValue.
        val m = manager()
        // A Between date splits the start and end millis.
        m.send(GetFieldComparator("d", OperattorKey.betweenText), UpdateTextValue("d", "1714521600000-1714608000000", true, ""))
        val date = m.typed<TimeZoneField.DateSelectionFieldMeta>("d")
        assertEquals(1714521600000L, date.timeMilli)
        assertEquals("1714521600000" to "1714608000000", date.fieldValue.fieldValue to date.endDate.fieldValue)

        // A time operator that takes no value sends its token.
        m.send(OnSelectionField(true, "tm"), GetFieldComparator("tm", OperattorKey.today), ApplyFilters)
        // Only tm is selected in this test, so its token condition is the last one in the JSON and
        // endsWith can check it.
        assertTrue(m.filterStringState.value.endsWith(""""comparator":"equal","value":{"value":"${'$'}{TODAY}"}}}}"""))
    }
}
