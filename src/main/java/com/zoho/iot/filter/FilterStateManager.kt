/*
 * Holds the filter screen's state in StateFlows and rewrites it in response to FilterEvent values.
 * Each handler reads the current field list, builds a changed copy with data-class copy calls and
 * writes it back, and it repeats the change on the label-searched list while filter search is on.
 * An index of -1 addresses the single main and search lists; any other index addresses per-index
 * maps, which are replaced rather than changed in place on each write. Dynamic value lists are
 * loaded through the fetcher inside the coroutine scope given to init, so init must run before any
 * fetch. Applying checks the selected fields, turns them into a JSON conditions object, stores it
 * in filterStringState and passes it to onFilterApplied, while a clear resets the fields and flags
 * and calls onFilterCleared.
 */
package com.zoho.iot.filter

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.data.local.DateAndTimePickerUiState
import com.zoho.iot.filter.data.local.updateFieldComparator
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.ComparatorMeta
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.FieldValueState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TextValueState
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.networkutils.FiledValueResponseState
import com.zoho.iot.utils.IOTUtils
import com.zoho.iot.utils.OperattorKey
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import javax.inject.Inject
import kotlin.NoWhenBranchMatchedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import records.FilterSelectionValueState
import records.filter.FieldValueEnableState

/**
 * Manages all filter-related state and operations.
 *
 * State flows:
 *   filterFields, searchFilterFields  — current filter field list + search state
 *   isFilterOn, isFilterSearchOn, isFilterApplied — filter UI mode flags
 *   filtersAppliedCount, enableClearFilter, enableFilterApplyButton — computed counters
 *   timePickerState, filterValidationErrorOccurred — UI-event signals
 *
 * [handleEvent] is the single entry point for all FilterEvent events.
 */
class FilterStateManager @Inject constructor() {


        /**
         * Shared by all instances. The map below is read in two places: hasFieldValue uses it to
         * accept a field that has no value, and processApplyFilter uses it to choose the token
         * that is sent in place of a value. A change to its keys therefore changes both validation
         * and the JSON that is built.
         */
        companion object {

            /**
             * Compared with the second element of the selected comparator pair in
             * processApplyFilter. A match switches a date, time or date-time field to the
             * two-value range form, and it makes an empty end value a validation error for that
             * field.
             */
            private val betweenText = OperattorKey.betweenText

            /**
             * Keys are comparator keys, matched against the second element of a selected
             * ComparatorMeta.comparator pair. Values are placeholder tokens sent as the condition
             * value. Any key found here makes the comparator "equal" in the JSON, whatever the
             * field's own comparator text is. Two keys, "lastweek" and "lastmonth", are written as
             * literals, and yesterday and tillYesterday share one token. Example: a field whose
             * selected comparator key is OperattorKey.today is sent with comparator "equal" and
             * value "${TODAY}", and it passes validation with no value typed.
             */
            private val defaultValueComparatorMap = mapOf(
                OperattorKey.isEmptyText to "\${EMPTY}",
                OperattorKey.notEmptyText to "\${NOTEMPTY}",
                OperattorKey.today to "\${TODAY}",
                OperattorKey.tomorrow to "\${TOMORROW}",
                OperattorKey.yesterday to "\${YESTERDAY}",
                OperattorKey.tillYesterday to "\${YESTERDAY}",
                OperattorKey.currentWeek to "\${THISWEEK}",
                "lastweek" to "\${LASTWEEK}",
                OperattorKey.currentMonth to "\${THISMONTH}",
                "lastmonth" to "\${LASTMONTH}",
                OperattorKey.startingTomorrow to "\${TOMORROWPLUS}"
            )

            /**
             * Hands out the same map instance typed as a read-only Map, so callers can test keys
             * and read tokens but cannot add entries through this reference.
             */
            fun getDefaultValueComparatorMap(): Map<String, String> = defaultValueComparatorMap
        }

        /**
         * UI types that support API-based value search when the user types.
         */
        private fun supportsApiLookupSearch(uiType: Int): Boolean {
            // A fixed membership test on the raw UI type number. dynamicAllowedValueSearch sends a
            // search to the server only for these types and filters the already-loaded list
            // locally for any other. Adding or removing a number here therefore moves that field
            // kind from one search path to the other.
            return uiType in intArrayOf(113, 133, 6, 4, 9, 179, 261, 444)
        }

    /**
     * Set only by init. fetchFilterValueMeta launches its work in this scope, so a fetch that
     * starts before init has run throws UninitializedPropertyAccessException. The same holds for
     * fetcher below.
     */
    private lateinit var scope: CoroutineScope
    /**
     * Source of dynamic value lists. fetchFilterValueMeta suspends on it and maps its
     * FiledValueResponseState result into the field lists.
     */
    private lateinit var fetcher: FilterFieldValueFetcher
    /**
     * Called by processApplyFilter after a successful apply, with the same JSON string that is put
     * into filterStringState.
     */
    private var onFilterApplied: ((String) -> Unit)? = null
    /**
     * Called after the state reset, both when clearFilters resets every field and when
     * processApplyFilter finds no selected field.
     */
    private var onFilterCleared: (() -> Unit)? = null

        /**
         * Wires in the coroutine scope, the value fetcher and the two callbacks. Calling it again
         * replaces all four; leaving out a callback sets it back to null, after which no apply or
         * clear notification is sent.
         */
        fun init(
            scope: CoroutineScope,
            fetcher: FilterFieldValueFetcher,
            onFilterApplied: ((String) -> Unit)? = null,
            onFilterCleared: (() -> Unit)? = null
        ) {
            this.scope = scope
            this.fetcher = fetcher
            this.onFilterApplied = onFilterApplied
            this.onFilterCleared = onFilterCleared
        }

    /**
     * Main field list for index -1. It starts Idle, and most handlers cast it with as
     * FilterFieldState.Data, so they throw ClassCastException until a Data state has been set
     * through a setter or syncFromMviState.
     */
    private val _filterFields = MutableStateFlow<FilterFieldState>(FilterFieldState.Idle)
    val filterFields = _filterFields.asStateFlow()

    /**
     * Label-filtered view of the main list for index -1. Handlers copy each field change into it
     * only while _isFilterSearchOn is true, so a field shows the same state in both lists.
     */
    private val _searchFilterFields = MutableStateFlow<FilterFieldState>(FilterFieldState.Idle)
    val searchFilterFields = _searchFilterFields.asStateFlow()

    /**
     * True after processApplyFilter succeeds, false after a full clear or an empty apply.
     * FilterAppliedCallback can also set it directly, without any of the other state changing.
     */
    private val _isFilterApplied = MutableStateFlow(false)
    val isFilterApplied = _isFilterApplied.asStateFlow()
    /**
     * Filter panel mode flag. FilterOn sets it, while a successful apply, a full clear and an
     * empty apply all turn it off.
     */
    private val _isFilterOn = MutableStateFlow(false)
    val isFilterOn = _isFilterOn.asStateFlow()
    /**
     * Read at the start of nearly every handler to decide whether the search list gets the same
     * change as the main list. FilterSearch sets it true only when the search text is not empty.
     */
    private val _isFilterSearchOn = MutableStateFlow(false)
    val isFilterSearchOn = _isFilterSearchOn.asStateFlow()
    /**
     * Number of fields in the last successful apply, counting applied fields that were carried
     * over as well as newly selected ones. A full clear or an empty apply resets it to 0.
     */
    private val _filtersAppliedCount = MutableStateFlow(0)
    val filtersAppliedCount = _filtersAppliedCount.asStateFlow()
    /**
     * Clear button flag. Value changes, selections and restorePreviousFields turn it on; a full
     * clear, an empty apply or deselecting the last selected or applied field turn it off.
     */
    private val _enableClearFilter = MutableStateFlow(false)
    val enableClearFilter = _enableClearFilter.asStateFlow()
    /**
     * Apply button flag, kept apart from FieldWrapperMeta.enableApplyButton inside the field
     * state; the two are written at different points and can differ. For per-index lists,
     * updateFieldSelection derives it from every index at once.
     */
    private val _enableFilterApplyButton = MutableStateFlow(false)
    val enableFilterApplyButton = _enableFilterApplyButton.asStateFlow()
    /**
     * Set when validation fails. The next successful apply uses it to strip errorText from every
     * field, then sets it back to false.
     */
    private val _filterValidationErrorOccurred = MutableStateFlow(false)
    val filterValidationErrorOccurred = _filterValidationErrorOccurred.asStateFlow()
    /**
     * Calendar sheet visibility. ShowCalendarCallback and HideCalendarSheet are its only writers,
     * and neither looks at the index.
     */
    private val _timePickerState = MutableStateFlow<DateAndTimePickerUiState>(DateAndTimePickerUiState.Hidden)
    val timePickerState = _timePickerState.asStateFlow()

    // Field states keyed by index, used when index != -1.
    private val _mapFilterFields = MutableStateFlow<Map<Int, FilterFieldState>>(emptyMap())
    /**
     * Each write replaces the whole map, so collectors see every per-index change as a new map
     * instance.
     */
    val mapFilterFields = _mapFilterFields.asStateFlow()

    /**
     * Search-list counterpart of the per-index map, written only through setSearchFieldsState and
     * cleared by clearMapFilterFields.
     */
    private val _mapSearchFilterFields = MutableStateFlow<Map<Int, FilterFieldState>>(emptyMap())
    val mapSearchFilterFields = _mapSearchFilterFields.asStateFlow()
    /**
     * Compose state holding the conditions JSON built by the last successful apply. An empty
     * string means no filter is in effect.
     */
    val filterStringState: MutableState<String> = mutableStateOf("")
    /**
     * Per field id, the propKey and propLabel used as keys of each value object in the conditions
     * JSON; for API search, propLabel also names the searched field. syncFromMviState replaces its
     * contents.
     */
    val allowedValuesFilterKey = mutableMapOf<String, AllowedValueKeyMeta>()
    val fetchFieldValues = mutableMapOf<String, Boolean>()

    // Fields that restorePreviousFields() marks as applied again.
    private var previousFilterIds: List<FieldMeta> = emptyList()

    // The full value list of each list field, by index and field id, kept while a local value
    // search narrows the field's own list (see withFullValues).
    private val fullValueLists = mutableMapOf<Pair<Int, String>, List<Any>>()

    /**
     * Dispatches the given event to its handler.
     * An index of -1 targets the main field list; any other index targets the per-index maps.
     */
    fun handleEvent(event: FilterEvent, index: Int = -1) {
        // Each branch forwards the event's fields plus the caller's index to one handler. Several
        // branches, such as FilterOn, ShowCalendarCallback, HideCalendarSheet and
        // UpdatePreviouslyFilterIds, ignore the index.
        when (event) {
            is FilterEvent.OnSelectionField -> {
                updateFieldSelection(event.isSelected, event.fieldId, index)
            }

            is FilterEvent.OnPickerSelection -> {
                // No state change for picker selection.
            }

            is FilterEvent.FetchFilterValue -> {
                // Marks the field as loading and starts the asynchronous fetch; the result is
                // written later, from the scope given to init.
                fetchFilterValue(event.id, event.url, event.uiType, event.moduleApiName, index)
            }

            is FilterEvent.UpdateSelectedAllowedValues -> {
                // Routes to processUpdateSelectedAllowedValue, which handles only static
                // allowed-value fields and dynamic allowed-value lists and throws
                // NotImplementedError for every other field kind.
                updateSelectedAllowedValues(event.isChecked, event.fieldId, event.selectedVal, index)
            }

            is FilterEvent.UpdateSelectedDynamicAllowedValues -> {
                updateSelectedDynamicAllowedValues(event.isChecked, event.fieldId, event.selectedVal, index)
            }

            is FilterEvent.UpdatePickListSelectedValues -> {
                // Only a PickListField with this id is supported; other kinds throw
                // NotImplementedError.
                updatePickListSelectedValues(event.isChecked, event.fieldId, event.selectedVal, index)
            }

            is FilterEvent.UpdateTextValue -> {
                // isForStartDate and formatted are passed through unchanged;
                // processUpdateTextValue decides for each field kind whether it uses them.
                updateTextValue(event.fieldId, event.enteredValue, event.isForStartDate, event.formatted, index)
            }

            is FilterEvent.UpdateCheckedPickListValues -> {
                // Commits the ticked values of one field as its chosen values, without running
                // validation or building JSON.
                updateCheckedPickListValues(event.fieldId, index)
            }

            is FilterEvent.ClearFieldValue -> {
                // Clears one field's value, but keeps its selection state and the screen-level
                // filter flags.
                clearFieldValue(event.fieldId,index)
            }

            is FilterEvent.AllowedValueSearch -> {
                // Local search over the values the field already holds; no fetch is made.
                allowedValueSearch(event.fieldId, event.searchable, index)
            }

            is FilterEvent.PickListSearch -> {
                pickListSearch(event.fieldId, event.searchable, index)
            }

            is FilterEvent.DynamicAllowedValueSearch -> {
                // Chooses between server search and local search by the field's UI type.
                dynamicAllowedValueSearch(event.fieldId, event.searchable, index)
            }

            is FilterEvent.GetFieldComparator -> {
                // Calls the member updateFieldComparator with the field id, comparator and index;
                // that member in turn uses the imported list-based function of the same name.
                updateFieldComparator(event.fieldId, event.comparator, index)
            }

            is FilterEvent.ClearFilters -> {
                // The handler takes the index first, so the argument order differs from the event.
                // A null fieldIds resets every field and the whole filter; a list resets only
                // those fields and then applies again.
                clearFilters(index, event.fieldIds)
            }

            is FilterEvent.ApplyFilters -> {
                // Runs validation and, when it passes, builds and publishes the conditions JSON.
                applyFilter(index)
            }

            is FilterEvent.ExpandFieldValue -> {
                // Toggles whether the field's value editor is open, on the main list and, while
                // search is on, on the search list.
                expandFieldValue(event.fieldId,index)
            }

            is FilterEvent.FieldValueSearchOff -> {
                // Closes a field's value editor and drops its value-search results.
                fieldValueSearchOff(event.fieldId,index)
            }

            is FilterEvent.FilterSearch -> {
                // Search mode only counts as on when text is present, but filterSearch gets the
                // raw flag. Example: isSearchOn true with "" turns the flag off, yet filterSearch
                // still filters by "", which every label contains, so the search list becomes a
                // copy of the main list.
                val filterSearchOn = if (event.searchText.isNotEmpty()) event.isSearchOn else false
                setFilterSearchOn(filterSearchOn)
                filterSearch(event.isSearchOn, event.searchText, index)
            }

            is FilterEvent.FilterOn -> {
                // Search mode is switched off before the panel flag changes, so the search flag is
                // false whichever way the panel flag goes.
                setFilterSearchOn(false)
                setFilterOn(event.isFilter)
            }

            is FilterEvent.FilterAppliedCallback -> {
                // Sets the applied flag directly, with no change to counts, fields or the filter
                // string.
                _isFilterApplied.value = event.filterApplied
            }

            is FilterEvent.ShowCalendarCallback -> {
                // The field id and picker selection state go straight into the sheet state for the
                // UI to read.
                _timePickerState.value = DateAndTimePickerUiState.Show(
                    event.fieldId,
                    event.timePickerSelectionState
                )
            }

            is FilterEvent.HideCalendarSheet -> {
                _timePickerState.value = DateAndTimePickerUiState.Hidden
            }

            is FilterEvent.GetHourMinTimePicker -> {
                // Only time and date-time fields take the hour and minute; other field kinds are
                // left as they are.
                updateHourMinTimePicker(event.fieldId, event.hour, event.min, index)
            }

            is FilterEvent.UpdatePreviouslyFilterIds -> {
                // Restores the applied marks on the main list and on every per-index list at once,
                // whatever index was passed.
                restorePreviousFields()
            }
        }
    }

    /**
     * The public setters below write one flow directly. They do not check the value and do not
     * change any other flag or the per-index maps.
     */
    fun setFilterFields(state: FilterFieldState) {
        _filterFields.value = state
    }
    fun setSearchFilterFields(state: FilterFieldState) {
        _searchFilterFields.value = state
    }
    fun setFilterOn(isFilterOn: Boolean) {
        _isFilterOn.value = isFilterOn
    }
    fun setFilterSearchOn(isFilterSearchOn: Boolean) {
        _isFilterSearchOn.value = isFilterSearchOn
    }

    /**
     * Index -1 reads the main list; any other index reads its map entry. An index with no entry
     * reads as Idle, which the handlers that cast with as Data reject with ClassCastException.
     */
    private fun getFieldsState(index: Int): FilterFieldState = if (index == -1) _filterFields.value else _mapFilterFields.value[index] ?: FilterFieldState.Idle

    /**
     * The map is copied and reassigned rather than changed in place. A StateFlow emits only when
     * it gets a value that is not equal to its current one, and the same mutated instance would
     * compare equal to itself, so collectors would miss the change.
     */
    private fun setFieldsState(index: Int, state: FilterFieldState) {
        if (index == -1) _filterFields.value = state else {
            val updatedMap = _mapFilterFields.value.toMutableMap(); updatedMap[index] = state; _mapFilterFields.value = updatedMap
        }
    }

    /**
     * Same routing as getFieldsState, for the label-searched lists.
     */
    private fun getSearchFieldsState(index: Int): FilterFieldState = if (index == -1) _searchFilterFields.value else _mapSearchFilterFields.value[index] ?: FilterFieldState.Idle

    /**
     * Same copy-and-replace write as setFieldsState, for the search lists.
     */
    private fun setSearchFieldsState(index: Int, state: FilterFieldState) {
        if (index == -1) _searchFilterFields.value = state else {
            val updatedMap = _mapSearchFilterFields.value.toMutableMap(); updatedMap[index] = state; _mapSearchFilterFields.value = updatedMap
        }
    }

    /**
     * Writes one per-index entry directly, for example to seed a tab's list. The matching search
     * entry is not touched.
     */
    fun setMapFilterFields(index: Int, state: FilterFieldState) {
        val updatedMap = _mapFilterFields.value.toMutableMap(); updatedMap[index] = state; _mapFilterFields.value = updatedMap
    }

    /**
     * Empties both per-index maps in one call. previousFilterIds, fullValueLists and the index -1
     * lists are left as they are.
     */
    fun clearMapFilterFields() {
        _mapFilterFields.value = emptyMap()
        _mapSearchFilterFields.value = emptyMap()
    }

    /**
     * Replaces the fields that restorePreviousFields will mark as applied.
     */
    fun setPreviousFilterIds(fields: List<FieldMeta>) { previousFilterIds = fields }

    /**
     * Returns at once when nothing is stored. Otherwise each list that holds Data is rebuilt
     * through restoreFields, and Apply and Clear are then enabled, even when no list was in Data
     * state.
     */
    fun restorePreviousFields() {
        if (previousFilterIds.isEmpty()) return
        val currentState = _filterFields.value
        if (currentState is FilterFieldState.Data) {
            val restoredFields = restoreFields(currentState.fields.fields)
            // The wrapper is rebuilt with enableApplyButton true, dropping whatever value the list
            // held before.
            _filterFields.value = FilterFieldState.Data(FieldWrapperMeta(true, restoredFields))
        }
        // Also restore per-index fields if present
        if (_mapFilterFields.value.isNotEmpty()) {
            // Replacing the values of existing keys while iterating the copy is not a structural
            // change to the map, so the loop does not raise ConcurrentModificationException.
            val updatedMap = _mapFilterFields.value.toMutableMap()
            for ((tabIndex, fieldState) in updatedMap) {
                if (fieldState is FilterFieldState.Data) {
                    val restored = restoreFields(fieldState.fields.fields)
                    updatedMap[tabIndex] = FilterFieldState.Data(FieldWrapperMeta(true, restored))
                }
            }
            _mapFilterFields.value = updatedMap
        }
        _enableClearFilter.value = true
        _enableFilterApplyButton.value = true
    }

    /**
     * A field whose id matches a stored field is replaced by the stored copy marked APPLIED, so
     * the stored values come back with it. Example: stored text "abc" and current text "" give
     * "abc" with APPLIED. Fields with no match are returned as they are.
     */
    private fun restoreFields(existingFields: List<FieldMeta>): List<FieldMeta> {
        return existingFields.map { field ->
            val previousField = previousFilterIds.find { it.id == field.id }
            if (previousField != null) copyFieldWithActionState(previousField, FilterFieldActionState.APPLIED) else field
        }
    }

    /**
     * Scans every per-index list, not only the current one, so a selected or applied field in any
     * index keeps Apply enabled for all of them.
     */
    private fun updateEnableFilterApplyForMap() {
        val anySelectedOrApplied = _mapFilterFields.value.values.any { state ->
            state is FilterFieldState.Data && state.fields.fields.any {
                it.fieldActionState == FilterFieldActionState.SELECTED || it.fieldActionState == FilterFieldActionState.APPLIED
            }
        }
        _enableFilterApplyButton.value = anySelectedOrApplied
    }


    /**
     * Writes the picked hour and minute onto the matching time or date-time field. A list not in
     * Data state makes the call return silently, and the search list is not updated here.
     */
    private fun updateHourMinTimePicker(fieldId: String, hour: Int, min: Int,index: Int) {
        val currentState = getFieldsState(index)
        if (currentState !is FilterFieldState.Data) return

        val updatedFields = currentState.fields.fields.map {
            if (it.id == fieldId) {
                when (it) {
                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> it.copy(hour = hour, min = min)
                    is TimeZoneField.TimeSelectionFieldMeta -> it.copy(hour = hour, min = min)
                    else -> it
                }
            } else {
                it
            }
        }

        // copy keeps the wrapper's enableApplyButton as it was.
        setFieldsState(index, FilterFieldState.Data(currentState.fields.copy(fields = updatedFields)))
    }

    /**
     * Syncs in state from the MVI layer.
     */
    fun syncFromMviState(
        filterFields: FilterFieldState,
        searchFilterFields: FilterFieldState,
        isFilterSearchOn: Boolean,
        allowedValuesFilterKey: Map<String, AllowedValueKeyMeta>,
    ) {
        // Overwrites the index -1 main and search lists and the search flag. The per-index maps
        // and all the other flags are left untouched.
        _filterFields.value = filterFields
        _searchFilterFields.value = searchFilterFields
        _isFilterSearchOn.value = isFilterSearchOn
        // The map is cleared and refilled rather than reassigned, so keys missing from the new map
        // are dropped while this same instance, which is a public val, keeps its identity.
        this.allowedValuesFilterKey.clear()
        this.allowedValuesFilterKey.putAll(allowedValuesFilterKey)
    }

    /**
     * Handle filter search request.
     */
    fun filterSearch(isSearchOn: Boolean, searchText: String, index:Int = -1) {
        // With search on, the main list must be Data or the cast throws ClassCastException.
        if (isSearchOn) {
            val existingFields = getFieldsState(index) as FilterFieldState.Data

            // Matching is a case-insensitive substring test on the label. Example: labels
            // "Temperature" and "Status" with "tem" keep only "Temperature"; with "" both stay.
            val fields = existingFields.fields.fields.filter { it.label.contains(searchText, ignoreCase = true) }
            setSearchFieldsState(
                index,
                FilterFieldState.Data(
                    fields = existingFields.fields.copy(fields = fields)
                )
            )
        } else {
            // Search off copies the main state across as it is, whatever state that is.
            setSearchFieldsState(index, getFieldsState(index))
        }
    }

    /**
     * Gathers the selected fields and applies the filter, or marks them with an error
     * when none of them has a value.
     */
    fun applyFilter(index:Int = -1) {
        // Ticked values are committed first for every selected or applied field, so the validation
        // and JSON building below see the values the user checked as chosen.
        val existingFields = getFieldsState(index) as FilterFieldState.Data
        val updatedFields = existingFields.fields.fields.map { field ->
            if (field.fieldActionState == FilterFieldActionState.SELECTED || field.fieldActionState == FilterFieldActionState.APPLIED) {
                processCheckedPickListField(field)
            } else {
                field
            }
        }.let {
            existingFields.fields.copy(fields = it)
        }

        // The committed list is written before validation, so the commit stays in place even when
        // validation fails below.
        setFieldsState(index, FilterFieldState.Data(updatedFields))
        val appliedFields = updatedFields.fields.filter {
            it.fieldActionState == FilterFieldActionState.SELECTED || it.fieldActionState == FilterFieldActionState.APPLIED
        }
        // No selected field means the filter is being turned off, so processApplyFilter runs its
        // clear branch and returns.
        if (appliedFields.isEmpty()) {
            processApplyFilter(emptyList(), updatedFields, index)
            return
        }

        // Passes as soon as any selected field has a value
        val validationFailed = appliedFields.none {
            hasFieldValue(it)
        }
        // Example: two selected fields, one empty and one with a value, pass this check.
        // processApplyFilter then checks each field on its own and marks the empty one with its
        // own error text.
        if (!validationFailed) {
            processApplyFilter(
                selectedFields = appliedFields,
                fields = updatedFields,
                index = index
            )
        } else {
            // Every selected or applied field gets the same error text, since none of them has a
            // value.
            val errorOccurredUpdatedFields = updatedFields.fields.map {
                if (it.fieldActionState == FilterFieldActionState.SELECTED || it.fieldActionState == FilterFieldActionState.APPLIED) {
                    copyFieldWithError(it, "Please select a value")
                } else {
                    it
                }
            }

            // Tells the next successful apply that error texts must be cleared from the fields.
            _filterValidationErrorOccurred.value = true

            // Apply stays enabled in the wrapper so the user can retry after filling in a value.
            setFieldsState(
                index = index,
                state = FilterFieldState.Data(
                    FieldWrapperMeta(
                        enableApplyButton = true,
                        fields = errorOccurredUpdatedFields
                    )
                )
            )
        }
    }

    /**
     * Reports whether a field can be sent. A selected comparator found in
     * defaultValueComparatorMap counts as a value; otherwise the answer depends on the field kind.
     * No selected comparator gives a null key, which the map does not contain, so the field-kind
     * check decides.
     */
    private fun hasFieldValue(field: FieldMeta): Boolean {
        val selectedComparator = field.comparator.firstOrNull { it.isSelected }?.comparator

        // Example: a text field holding "" with the isEmptyText comparator selected returns true
        // here.
        return if (defaultValueComparatorMap.containsKey(selectedComparator?.second)) {
            true
        } else {
            when (field) {
                is AllowedValuesFieldType -> {
                    // Static lists count isSelected, which processCheckedPickListField sets from
                    // isChecked before applyFilter calls this method.
                    field.fieldValue.allowedValues.any { it.isSelected }
                }

                is DynamicAllowedValueList -> {
                    // A dynamic list that is Idle, Loading, Empty or in Error has no Data, so the
                    // result is false.
                    field.fieldValue.let { it as? FieldValueResponseState.Data }?.value?.allowedValues?.any { it.isSelected } == true
                }

                is DynamicPickList -> {
                    field.fieldValue.let { it as? FieldValueResponseState.Data }?.value?.allowedValues?.any { it.isSelected } == true
                }

                is PickListField -> {
                    field.fieldValue.picks.any { it.isSelected }
                }

                is TextTypeFieldMeta -> {
                    // Text kinds need a non-empty string; a string of spaces counts as a value.
                    field.fieldValue.textValue.isNotEmpty()
                }

                is MultiTextTypeFieldMeta -> {
                    field.fieldValue.textValue.isNotEmpty()
                }

                is TimeZoneField.DateSelectionFieldMeta -> {
                    // Date, time and date-time fields check only the start value here; a missing
                    // range end is caught later, in processApplyFilter.
                    field.fieldValue.fieldValue.isNotEmpty()
                }

                is TimeZoneField.TimeSelectionFieldMeta -> {
                    field.fieldValue.fieldValue.isNotEmpty()
                }

                is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                    field.fieldValue.fieldValue.isNotEmpty()
                }
            }
        }
    }

    /**
     * A list in any state other than Data makes the whole call a no-op, including the flag resets
     * and the callback.
     */
    fun clearFilters(index: Int, fieldIds: List<String>?) {
        (getFieldsState(index) as? FilterFieldState.Data)?.also { state ->
            val cleared = state.fields.fields.map { field ->
                // Only the listed fields are reset; a null list resets every field.
                if (!(fieldIds != null && !fieldIds.contains(field.id))) {
                    // Comparators go back to the first entry being the selected one, as
                    // resetComparatorToDefault does.
                    val clearedComparator = resetComparatorToDefault(field.comparator)
                    when (field) {
                        is AllowedValuesFieldType -> {
                            // Clearing isChecked as well as isSelected keeps a cleared
                            // value from being treated as pre-selected when the list is shown
                            // again.
                            val updatedAllowedValue = field.fieldValue.allowedValues.map {
                                it.copy(
                                    isSelected = false,
                                    isChecked = false
                                )
                            }
                            val clearedValue = ListFieldValueState.AllowedValueList(
                                updatedAllowedValue
                            )
                            // fieldValue and searchingValues get the same cleared list, so a filtered
                            // search view cannot keep stale selections.
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = clearedValue,
                                searchingValues = clearedValue,
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is PickListField -> {
                            val updatedPicklistValue = field.fieldValue.picks.map {
                                it.copy(
                                    isSelected = false,
                                    isChecked = false
                                )
                            }
                            val clearedPicks = ListFieldValueState.SimplePickList(
                                updatedPicklistValue
                            )
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = clearedPicks,
                                searchingValues = clearedPicks,
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is TextTypeFieldMeta -> {
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is TimeZoneField.DateSelectionFieldMeta -> {
                            // Both the start and end text and their epoch-millisecond copies are
                            // zeroed, so no part of a date range survives a clear.
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                valueEnableState = FieldValueEnableState.ENABLE,
                                endDate = TextValueState.SimpleTextValue(""),
                                timeMilli = 0L,
                                endTimeMilli = 0L,
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is TimeZoneField.TimeSelectionFieldMeta -> {
                            // Time fields drop the start and end text and reset hour and minute to
                            // 0.
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                endTime = TextValueState.SimpleTextValue(""),
                                hour = 0,
                                min = 0,
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                endDateAndTime = TextValueState.SimpleTextValue(""),
                                hour = 0,
                                min = 0,
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is MultiTextTypeFieldMeta -> {
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is DynamicAllowedValueList -> {
                            // Dynamic lists go back to Idle in both slots, dropping the fetched
                            // values; the next fetch has to load them again.
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                fieldValue = FieldValueResponseState.Idle,
                                searchingValues = FieldValueResponseState.Idle,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is DynamicPickList -> {
                            field.copy(
                                errorText = "",
                                comparator = clearedComparator,
                                fieldValue = FieldValueResponseState.Idle,
                                searchingValues = FieldValueResponseState.Idle,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldActionState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                    }
                } else field

            }

            // The freshly cleared list is wrapped with Apply disabled.
            val finalState = FilterFieldState.Data(
                FieldWrapperMeta(
                    enableApplyButton = false,
                    fields = cleared
                )
            )

            setFieldsState(index, finalState)
            // The search list is set to the whole cleared list, not to a label-filtered copy, so
            // an active label search shows every field until the search runs again.
            setSearchFieldsState(index, finalState)

            // With a list of ids, the remaining selections are applied again. Example: clearing
            // one of two applied fields rebuilds the JSON from the other one; clearing the only
            // applied field leads applyFilter to its empty branch, which resets the flags and
            // calls onFilterCleared.
            if (fieldIds != null) {
                applyFilter(index)
                return
            }

            // A full clear resets every filter flag, the count and the filter string before
            // notifying the host.
            _filtersAppliedCount.value = 0
            _isFilterApplied.value = false
            _isFilterOn.value = false
            _enableClearFilter.value = false
            _enableFilterApplyButton.value = false
            filterStringState.value = ""
            onFilterCleared?.invoke()
        }
    }

    /**
     * Unlike clearFilters, the field keeps its fieldActionState and errorText, so it stays
     * selected with an empty value, and no screen-level flag changes.
     */
    fun clearFieldValue(
        fieldId: String,
        index: Int = -1,
    ) {
        // The main list must be Data or the cast throws; its cleared copy is computed before the
        // search list is written.
        val data = (getFieldsState(index)) as FilterFieldState.Data
        val clearedFields = clearFieldValueIn(data.fields.fields, fieldId)
        if (_isFilterSearchOn.value) {
            // The search list is touched only when it holds Data; in any other state it is left as
            // it is.
            val searchFields = (getSearchFieldsState(index) as? FilterFieldState.Data)
            searchFields?.also {
                setSearchFieldsState(
                    index,
                    FilterFieldState.Data(
                        searchFields.fields.copy(
                            fields = clearFieldValueIn(searchFields.fields.fields, fieldId)
                        )
                    )
                )
            }
        }
        // enableApplyButton is read again from the current main state, which the search write
        // above did not change, so the main wrapper keeps its flag.
        setFieldsState(
            index,
            FilterFieldState.Data(
                FieldWrapperMeta(
                    enableApplyButton = (getFieldsState(index) as FilterFieldState.Data).fields.enableApplyButton,
                    fields = clearedFields
                )
            )
        )
    }

    // Returns a copy of the fields in which the field with the given id has its value cleared,
    // its comparators reset to the defaults and its value input enabled again.
    private fun clearFieldValueIn(
        existingFields: List<FieldMeta>,
        fieldId: String
    ): List<FieldMeta> {
        // map is used only for its side effect of appending to newFields; the list it returns is
        // discarded.
        val newFields = mutableListOf<FieldMeta>()
        existingFields.map { field ->
            newFields.add(
                if (field.id == fieldId) {
                    // Every cleared field gets its comparators reset, whatever its kind.
                    val comparators = resetComparatorToDefault(field.comparator)
                    when (field) {
                        is AllowedValuesFieldType -> {
                            // The items stay; their selected, ticked and disabled flags are cleared.
                            // The same list goes into both fieldValue and searchingValues, so the
                            // two start out equal.
                            val allowedValueList = ListFieldValueState.AllowedValueList(
                                field.fieldValue.allowedValues.map { it.copy(isSelected = false, isChecked = false, isDisabled = false) }
                            )
                            field.copy(
                                comparator = comparators,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = allowedValueList,
                                searchingValues = allowedValueList,
                            )
                        }

                        is TimeZoneField.DateSelectionFieldMeta -> {
                            // Date fields here also clear guideText, which clearFilters leaves
                            // alone.
                            field.copy(
                                comparator = comparators,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                valueEnableState = FieldValueEnableState.ENABLE,
                                endDate = TextValueState.SimpleTextValue(""),
                                timeMilli = 0L,
                                endTimeMilli = 0L,
                                guideText = "",
                            )
                        }
                        is DynamicAllowedValueList -> {
                            val fieldValue = field.fieldValue
                            // The smart cast needs this local copy. Only loaded Data is rebuilt
                            // with every item deselected and enabled. In any other response state,
                            // the value and searchingValues stay as they are, and only the
                            // comparators and enable state reset.
                            if (fieldValue is FieldValueResponseState.Data) {
                                val data = FieldValueResponseState.Data(
                                    value = ListFieldValueState.AllowedValueList(
                                        fieldValue.value.allowedValues.map { list ->
                                            list.copy(isSelected = false, isChecked = false, isDisabled = false)
                                        }
                                    )
                                )
                                field.copy(
                                    comparator = comparators,
                                    fieldValue = data,
                                    searchingValues = FieldValueResponseState.Idle,
                                    valueEnableState = FieldValueEnableState.ENABLE,
                                    importFieldValue = false,
                                )
                            } else {
                                field.copy(
                                    comparator = comparators,
                                    valueEnableState = FieldValueEnableState.ENABLE,
                                )
                            }
                        }
                        is DynamicPickList -> {
                            val fieldValue = field.fieldValue
                            if (fieldValue is FieldValueResponseState.Data) {
                                val data = FieldValueResponseState.Data(
                                    value = ListFieldValueState.AllowedValueList(
                                        fieldValue.value.allowedValues.map { list ->
                                            list.copy(isSelected = false, isChecked = false, isDisabled = false)
                                        }
                                    )
                                )
                                field.copy(
                                    comparator = comparators,
                                    fieldValue = data,
                                    searchingValues = FieldValueResponseState.Idle,
                                    valueEnableState = FieldValueEnableState.ENABLE,
                                    importFieldValue = false,
                                )
                            } else {
                                field.copy(
                                    comparator = comparators,
                                    valueEnableState = FieldValueEnableState.ENABLE,
                                )
                            }
                        }
                        is PickListField -> {
                            // Pick lists are cleared like allowed values: the same items with
                            // their flags off, and one list object shared by fieldValue and
                            // searchingValues.
                            val pickList = ListFieldValueState.SimplePickList(
                                field.fieldValue.picks.map { it.copy(isSelected = false, isChecked = false, isDisabled = false) }
                            )
                            field.copy(
                                comparator = comparators,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = pickList,
                                searchingValues = pickList,
                            )
                        }
                        is TextTypeFieldMeta -> {
                            // Text fields reset only fieldValue, to an empty string. No
                            // other value is touched here.
                            field.copy(
                                comparator = comparators,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                            )
                        }
                        is TimeZoneField.TimeSelectionFieldMeta -> {
                            // Time fields reset the start and end text and zero hour and minute,
                            // but keep guideText.
                            field.copy(
                                comparator = comparators,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                endTime = TextValueState.SimpleTextValue(""),
                                hour = 0,
                                min = 0,
                            )
                        }
                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                            // Here the end-date text is cleared through endDateAndTime, and
                            // nothing else is left behind: the start text, hour and minute all go
                            // back to empty or zero.
                            field.copy(
                                comparator = comparators,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                endDateAndTime = TextValueState.SimpleTextValue(""),
                                hour = 0,
                                min = 0,
                                guideText = "",
                            )
                        }
                        is MultiTextTypeFieldMeta -> {
                            // Multi-line text is reset in the same way as single-line text.
                            field.copy(
                                comparator = comparators,
                                valueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                            )
                        }
                        else -> {
                           throw NoWhenBranchMatchedException()
                        }
                    }
                } else field
            )
        }
        // The result has the same size and order as existingFields.
        return newFields
    }

    // Fetches the values of one dynamic filter field and writes the result into the fields
    // state and, while filter search is on, into the search fields state as well.
    fun fetchFilterValueMeta(fieldId: String, url: String, uiType: Int, moduleApi: String, index: Int){
        // The search flag is read before launching, so the coroutine writes the search list
        // according to the mode at call time, even if the mode changes during the fetch.
        val isSearchOn = _isFilterSearchOn.value
        scope.launch {
            // The main list is read inside the coroutine and must be Data, or the coroutine fails
            // with ClassCastException.
            val fieldsData = getFieldsState(index) as FilterFieldState.Data
            val fields = fieldsData.fields.fields
            val updatedFields = ArrayList<FieldMeta>()
            // A field with no entry passes null to the fetcher.
            val allowedValueKeyMeta = allowedValuesFilterKey[fieldId]
            // Suspends until the fetcher answers; the branches below rebuild the lists from its
            // result. Only the field with this id changes, and only the two dynamic kinds change
            // at all; every other kind is copied through as it is.
            val fetchResult = fetcher.fetchFieldValue(url, uiType, moduleApi, allowedValueKeyMeta)
            when(fetchResult){
                FiledValueResponseState.Idle -> {
                    // nothing
                }
                FiledValueResponseState.Loading -> {
                    // ignore
                }
                // Empty result. When the field is not under value search, both value slots become
                // Empty; during a value search the main slot keeps its list and the search slot
                // gets an empty Data list.
                FiledValueResponseState.Empty -> {
                    if (isSearchOn){
                        // The search list is read after the fetch has returned, so it reflects
                        // changes made to it while the request was running.
                        val searchFieldsData = getSearchFieldsState(index) as FilterFieldState.Data
                        val updatedSearchFields = ArrayList<FieldMeta>()
                        searchFieldsData.fields.fields.forEach { field ->
                            if (field.id == fieldId) {
                                when (field) {
                                    is AllowedValuesFieldType -> updatedSearchFields.add(field)
                                    is MultiTextTypeFieldMeta -> updatedSearchFields.add(field)
                                    is TextTypeFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.TimeSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.DateSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is PickListField -> updatedSearchFields.add(field)
                                    is DynamicAllowedValueList -> {
                                        if (!field.isValueSearchOn) {
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Empty,
                                                    fieldValue = FieldValueResponseState.Empty
                                                )
                                            )
                                        } else {
                                            // During a value search, an empty result becomes Data
                                            // with no values rather than Empty. fieldValue, the
                                            // unsearched list, is kept as it was.
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                        allowedValues = arrayListOf()
                                                    ))
                                                )
                                            )
                                        }
                                    }
                                    is DynamicPickList -> {
                                        if (!field.isValueSearchOn) {
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Empty,
                                                    fieldValue = FieldValueResponseState.Empty
                                                )
                                            )
                                        } else {
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                        allowedValues = arrayListOf()
                                                    ))
                                                )
                                            )
                                        }
                                    }
                                }
                            }else{
                                updatedSearchFields.add(field)
                            }
                        }
                        // The search list is replaced as a whole with enableApplyButton set to
                        // true. It is only written when search was on at call time.
                        setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(
                            enableApplyButton = true, fields = updatedSearchFields)))
                    }
                    // The main list gets the same Empty handling as the search list above.
                    fields.forEach {field ->
                        if (fieldId == field.id) {
                            when(field){
                                is AllowedValuesFieldType -> updatedFields.add(field)
                                is MultiTextTypeFieldMeta -> updatedFields.add(field)
                                is TextTypeFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.TimeSelectionFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.DateSelectionFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.DateAndTimeSelectionFieldMeta -> updatedFields.add(field)
                                is PickListField -> updatedFields.add(field)
                                is DynamicAllowedValueList -> {
                                    if (!field.isValueSearchOn) {
                                        updatedFields.add(
                                            field.copy(
                                                searchingValues = FieldValueResponseState.Empty,
                                                fieldValue = FieldValueResponseState.Empty
                                            )
                                        )
                                    }else{
                                        updatedFields.add(
                                            field.copy(
                                                searchingValues = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                    allowedValues = arrayListOf()
                                                ))
                                            )
                                        )
                                    }
                                }
                                is DynamicPickList -> {
                                    if (!field.isValueSearchOn) {
                                        updatedFields.add(
                                            field.copy(
                                                searchingValues = FieldValueResponseState.Empty,
                                                fieldValue = FieldValueResponseState.Empty
                                            )
                                        )
                                    }else{
                                        updatedFields.add(
                                            field.copy(
                                                searchingValues = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                    allowedValues = arrayListOf()
                                                ))
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            updatedFields.add(field)
                        }
                    }
                }
                is FiledValueResponseState.Success -> {
                    // Success result: the fetched list is merged with the locally chosen values
                    // before it is stored.
                    if (isSearchOn){
                        val searchFieldsData = getSearchFieldsState(index) as FilterFieldState.Data
                        val updatedSearchFields = ArrayList<FieldMeta>()
                        searchFieldsData.fields.fields.forEach { field ->
                            if (field.id == fieldId) {
                                when (field) {
                                    is AllowedValuesFieldType -> updatedSearchFields.add(field)
                                    is MultiTextTypeFieldMeta -> updatedSearchFields.add(field)
                                    is TextTypeFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.TimeSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.DateSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is PickListField -> updatedSearchFields.add(field)
                                    is DynamicAllowedValueList -> {
                                        // Values that are ticked or chosen in either slot of the
                                        // field are carried into the fetched list, so a new page
                                        // or a search result does not lose them.
                                        val values = mergeFetchedDynamicValues(
                                            existingField = field,
                                            fetchedValues = fetchResult.values
                                        )
                                        // A search result updates only searchingValues, so the
                                        // unsearched values in fieldValue survive until the
                                        // search ends.
                                        if (field.isValueSearchOn) {
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }else{
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Data(
                                                        value = values
                                                    ),
                                                    fieldValue = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }
                                    }
                                    is DynamicPickList -> {
                                        val values = mergeFetchedDynamicValues(
                                            existingField = field,
                                            fetchedValues = fetchResult.values
                                        )
                                        if (field.isValueSearchOn) {
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }else{
                                            updatedSearchFields.add(
                                                field.copy(
                                                    searchingValues = FieldValueResponseState.Data(
                                                        value = values
                                                    ),
                                                    fieldValue = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }
                                    }
                                }
                            }else{
                                updatedSearchFields.add(field)
                            }
                        }
                        setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(
                            enableApplyButton = true, fields = updatedSearchFields)))
                    }
                    // The main list gets the same Success handling as the search list above.
                    fields.forEach {field ->
                        if (fieldId == field.id) {
                            when(field){
                                is AllowedValuesFieldType -> updatedFields.add(field)
                                is MultiTextTypeFieldMeta -> updatedFields.add(field)
                                is TextTypeFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.TimeSelectionFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.DateSelectionFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.DateAndTimeSelectionFieldMeta -> updatedFields.add(field)
                                is PickListField -> updatedFields.add(field)
                                is DynamicAllowedValueList -> {
                                    val values = mergeFetchedDynamicValues(
                                        existingField = field,
                                        fetchedValues = fetchResult.values
                                    )
                                    // Without a value search, both slots get the merged list, so
                                    // the search slot starts out equal to the full list.
                                    if(field.isValueSearchOn) {
                                        updatedFields.add(
                                            field.copy(
                                                searchingValues = FieldValueResponseState.Data(
                                                    value = values
                                                )
                                            )
                                        )
                                    }else{
                                        updatedFields.add(field.copy(
                                            searchingValues = FieldValueResponseState.Data(
                                                value = values
                                            ),
                                            fieldValue = FieldValueResponseState.Data(
                                                value = values
                                            )
                                        ))
                                    }
                                }
                                is DynamicPickList -> {
                                    val values = mergeFetchedDynamicValues(
                                        existingField = field,
                                        fetchedValues = fetchResult.values
                                    )
                                    if(field.isValueSearchOn) {
                                        updatedFields.add(
                                            field.copy(
                                                searchingValues = FieldValueResponseState.Data(
                                                    value = values
                                                )
                                            )
                                        )
                                    }else{
                                        updatedFields.add(field.copy(
                                            searchingValues = FieldValueResponseState.Data(
                                                value = values
                                            ),
                                            fieldValue = FieldValueResponseState.Data(
                                                value = values
                                            )
                                        ))
                                    }
                                }
                            }
                        } else {
                            updatedFields.add(field)
                        }
                    }
                }
                is FiledValueResponseState.Error -> {
                    // Error result, carrying the fetcher's error message and code.
                    if(isSearchOn) {
                        val searchFieldsData = getSearchFieldsState(index) as FilterFieldState.Data
                        val updatedSearchFields = ArrayList<FieldMeta>()
                        searchFieldsData.fields.fields.forEach { field ->
                            if (field.id == fieldId) {
                                when (field) {
                                    is AllowedValuesFieldType -> updatedSearchFields.add(field)
                                    is MultiTextTypeFieldMeta -> updatedSearchFields.add(field)
                                    is TextTypeFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.TimeSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.DateSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> updatedSearchFields.add(field)
                                    is PickListField -> updatedSearchFields.add(field)
                                    is DynamicAllowedValueList -> {
                                        // On failure only the unsearched fetch records the error,
                                        // in fieldValue, with both the message and the code.
                                        // searchingValues keeps its previous state.
                                        if (!field.isValueSearchOn) {
                                            updatedSearchFields.add(
                                                field.copy(
                                                    fieldValue =
                                                    FieldValueResponseState.Error(
                                                        error = fetchResult
                                                            .error,
                                                        code = fetchResult
                                                            .errorCode
                                                    )
                                                )
                                            )
                                        } else {
                                            updatedSearchFields.add(field)
                                        }
                                    }
                                    is DynamicPickList -> {
                                        if (!field.isValueSearchOn) {
                                            updatedSearchFields.add(
                                                field.copy(
                                                    fieldValue =
                                                    FieldValueResponseState.Error(
                                                        error = fetchResult
                                                            .error,
                                                        code = fetchResult
                                                            .errorCode
                                                    )
                                                )
                                            )
                                        } else {
                                            updatedSearchFields.add(field)
                                        }
                                    }
                                }
                            }else{
                                updatedSearchFields.add(field)
                            }
                        }
                        setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(
                            enableApplyButton = true, fields = updatedSearchFields)))
                    }
                    fields.forEach {field ->
                        if (fieldId == field.id) {
                            when(field){
                                is AllowedValuesFieldType -> updatedFields.add(field)
                                is MultiTextTypeFieldMeta -> updatedFields.add(field)
                                is TextTypeFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.TimeSelectionFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.DateSelectionFieldMeta -> updatedFields.add(field)
                                is TimeZoneField.DateAndTimeSelectionFieldMeta -> updatedFields.add(field)
                                is PickListField -> updatedFields.add(field)
                                is DynamicAllowedValueList -> {
                                    // This mirrors the search list: a failing value search leaves
                                    // the field as it was, and otherwise only fieldValue takes
                                    // the error.
                                    if(field.isValueSearchOn){
                                        updatedFields.add(field)
                                    }else {
                                        updatedFields.add(
                                            field.copy(
                                                fieldValue =
                                                FieldValueResponseState.Error(error =
                                                fetchResult.error,
                                                    code = fetchResult.errorCode)
                                            )
                                        )
                                    }
                                }
                                is DynamicPickList -> {
                                    if(field.isValueSearchOn){
                                        updatedFields.add(field)
                                    }else {
                                        updatedFields.add(
                                            field.copy(
                                                fieldValue =
                                                FieldValueResponseState.Error(error =
                                                fetchResult.error,
                                                    code = fetchResult.errorCode)
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            updatedFields.add(field)
                        }
                    }
                }
            }
            // This runs for every outcome but Idle and Loading, always after the search list has
            // been written.
            // enableApplyButton is set to true whatever it held before.
            setFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(enableApplyButton = true,
                    fields = updatedFields))
            )
        }
    }

    /**
     * Sets one field's selected flag and action state, then recomputes the Apply and Clear flags
     * from the resulting main list.
     */
    fun updateFieldSelection(selected: Boolean, fieldId: String, index: Int = -1) {
        val fieldsState = getFieldsState(index)
        var searchFieldsState: FilterFieldState.Data? = null
        if (_isFilterSearchOn.value) {
            // While search is on, the search list must be Data or the cast throws.
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map { aField ->
                if (fieldId == aField.id) {
                    copyFieldWithSelection(aField, selected)
                } else aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        // A main list not in Data state yields an empty list here rather than an exception.
        val mainData = fieldsState as? FilterFieldState.Data
        val list: ArrayList<FieldMeta> = ArrayList()
        mainData?.fields?.fields?.forEach { aField ->
            list.add(if (fieldId == aField.id) {
                copyFieldWithSelection(aField, selected)
            } else aField)
        }
        // isEnabled becomes true when any field in the new list is SELECTED or APPLIED.
        // return@forEach ends only the current lambda call, so the loop keeps going, though the
        // result cannot change after that.
        var isEnabled = false
        if (list.isNotEmpty()) {
            list.forEach { aField ->
                if (aField.fieldActionState == FilterFieldActionState.SELECTED || aField.fieldActionState == FilterFieldActionState.APPLIED) {
                    isEnabled = true
                    return@forEach
                }
            }
        }
        // Selecting always enables the wrapper's Apply flag; deselecting leaves it on only while
        // some field is still selected or applied. Example: deselecting the only selected field
        // gives false, while deselecting one of two selected fields keeps true.
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(if (!selected) isEnabled else true, list)))
        // Use appropriate enable flag based on index
        if (index != -1) {
            // Indexed states take their Apply flag from updateEnableFilterApplyForMap instead of
            // this list, read after the selection above is written. The Clear flag below is still
            // set from this list.
            updateEnableFilterApplyForMap()
        } else{
            // For the main list, Apply follows the same any-selected-or-applied result.
            _enableFilterApplyButton.value = isEnabled
        }
        // Clear follows this one list alone, even when the list is a per-index one.
        _enableClearFilter.value = isEnabled
    }


    /**
     * Commits ticked values as chosen for one field, on the search list when search is on and on
     * the main list. Apply and Clear are then enabled without checking whether anything is ticked.
     */
    fun updateCheckedPickListValues(fieldId: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        var searchFieldsState: FilterFieldState.Data? = null
        val list: List<FieldMeta> = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map {aField ->
                if (aField.id == fieldId) {
                    processCheckedPickListField(aField)
                } else aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        val mainList = list.map { aField ->
            if (aField.id == fieldId) {
                processCheckedPickListField(aField)
            } else aField
        }
        _enableFilterApplyButton.value = true
        _enableClearFilter.value = true
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, mainList)))
    }

    /**
     * Ticks or unticks one value of a static or dynamic allowed-value field. The search copy is
     * processed with isSearchField true and the main copy with false, which changes how a
     * single-select field treats the values that were not clicked.
     */
    fun updateSelectedAllowedValues(
        isChecked: Boolean,
        fieldId: String,
        selectedVal: SelectableAllowedValue,
        index: Int = -1
    ) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        var searchFieldsState: FilterFieldState.Data? = null
        val list: List<FieldMeta> = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map { aField ->
                if (aField.id == fieldId) {
                    processUpdateSelectedAllowedValue(aField, isChecked, selectedVal,true)
                } else aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        val mainList = list.map { aField ->
            if (aField.id == fieldId) {
                // On the main list of a single-select field the other values lose their tick, so
                // after the call at most the clicked value is ticked.
                processUpdateSelectedAllowedValue(aField, isChecked, selectedVal, false)
            } else aField
        }
        _enableFilterApplyButton.value = true
        _enableClearFilter.value = true
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, mainList)))
    }

    /**
     * Ticks or unticks one pick of a PickListField. isSearchField tells
     * processUpdatePickListSelectedValue which copy it is working on.
     */
    fun updatePickListSelectedValues(
        isChecked: Boolean,
        fieldId: String,
        selectedVal: SelectablePicker,
        index: Int = -1
    ) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        var searchFieldsState: FilterFieldState.Data? = null
        val list: List<FieldMeta> = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map { aField ->
                if (aField.id == fieldId) {
                    processUpdatePickListSelectedValue(aField, isChecked, selectedVal,true)
                } else aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        val mainList = list.map { aField ->
            if (aField.id == fieldId) {
                processUpdatePickListSelectedValue(aField, isChecked, selectedVal, false)
            } else aField
        }
        _enableFilterApplyButton.value = true
        _enableClearFilter.value = true
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, mainList)))
    }


    /**
     * Both copies use the same processing here, with no search-copy flag; the dynamic helper reads
     * the field's own search state instead.
     */
    fun updateSelectedDynamicAllowedValues(
        isChecked: Boolean,
        fieldId: String,
        selectedVal: SelectableAllowedValue,
        index: Int = -1
    ) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        var searchFieldsState: FilterFieldState.Data? = null
        val list = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map { aField ->
                if (aField.id == fieldId) {
                    processUpdateSelectedDynamicAllowedValue(aField, isChecked, selectedVal)
                } else aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        val mainList = list.map { aField ->
            if (aField.id == fieldId) {
                processUpdateSelectedDynamicAllowedValue(aField, isChecked, selectedVal)
            } else aField
        }
        _enableFilterApplyButton.value = true
        _enableClearFilter.value = true
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, mainList)))
    }


    /**
     * Stores typed or picked text on one field in both lists, then enables Apply and Clear whether
     * or not the text is empty.
     */
    fun updateTextValue(
        fieldId: String,
        enteredValue: String,
        isForStartDate: Boolean,
        formattedValue: String,
        index: Int = -1
    ) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        var searchFieldsState: FilterFieldState.Data? = null
        val list = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map { aField ->
                if (aField.id == fieldId) {
                    return@map processUpdateTextValue(
                        aField,
                        enteredValue,
                        isForStartDate,
                        formattedValue
                    )
                } else return@map aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        val mainList = list.map { aField ->
            if (aField.id == fieldId) {
                processUpdateTextValue(aField, enteredValue, isForStartDate, formattedValue)
            } else aField
        }
        _enableFilterApplyButton.value = true
        _enableClearFilter.value = true
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, mainList)))
    }

    /**
     * Filters a list field's values by label. withFullValues runs first, so every search starts
     * from the full list. Example: values A, B and C with text "b" keep B; text "c" is then
     * matched against A, B and C again, not against B alone; text "" then restores A, B and C,
     * with any ticks made in between.
     */
    fun allowedValueSearch(fieldId: String, searchText: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val mainList = fieldsState.fields.fields
        // Non-empty text searches; empty text turns the local value search off.
        if (searchText.length > 0) {
            if (_isFilterSearchOn.value) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val searchList = searchFieldsState.fields.fields.map { aField ->
                    if (aField.id == fieldId) {
                        processAllowedValueSearch(withFullValues(aField, index), searchText)
                    } else aField
                }
                setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
            }
            val mainListSearch = mainList.map { aField ->
                if (aField.id == fieldId) {
                    processAllowedValueSearch(withFullValues(aField, index), searchText)
                } else aField
            }
            // The main wrapper gets enableApplyButton false on both paths of this method, while
            // the search wrapper gets true.
            setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(false, mainListSearch)))
        } else {
            val mainSearchList = mainList.map { aField ->
                if (aField.id == fieldId) {
                    processAllowedValueSearchOff(withFullValues(aField, index))
                } else aField
            }
            if (_isFilterSearchOn.value) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val searchList = searchFieldsState.fields.fields.map { aField ->
                    if (aField.id == fieldId) {
                        processAllowedValueSearchOff(withFullValues(aField, index))
                    } else aField
                }
                setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
            }
            setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(false, mainSearchList)))
        }
    }

    /**
     * The list must be Data or the cast throws. A field id that matches no dynamic list ends the
     * call with no change.
     */
    fun dynamicAllowedValueSearch(fieldId: String, searchText: String, index: Int = -1) {
        val fieldsState = getFieldsState(index)
        val fields = (fieldsState as FilterFieldState.Data).fields.fields
        val field = fields.firstOrNull { it.id == fieldId }
        when (field) {
            is DynamicAllowedValueList -> {
                // Fall back to local filtering when the UI type can't be searched through the API
                if (supportsApiLookupSearch(field.uiType).not()) {
                    allowedValueSearch(fieldId, searchText, index)
                } else {
                    // Blank text turns the field's value search off, which resets its search slot
                    // to Idle. The fetch that follows then uses the URL without a search filter
                    // and reloads the full list into fieldValue.
                    val isSearchActive = searchText.isBlank().not()
                    updateDynamicFieldSearchState(fieldId, isSearchActive, index)
                    // The search state is written before the URL is built and the fetch starts, so
                    // fetchFilterValueMeta sees the new isValueSearchOn when it chooses which slot
                    // to fill.
                    val searchUrl = buildDynamicSearchUrl(field, searchText)
                    fetchFilterValue(fieldId, searchUrl, uiType = field.uiType, moduleApiName = field.moduleApiName, index = index)
                }
            }

            is DynamicPickList -> {
                if (supportsApiLookupSearch(field.uiType).not()) {
                    allowedValueSearch(fieldId, searchText, index)
                } else {
                    val isSearchActive = searchText.isBlank().not()
                    updateDynamicFieldSearchState(fieldId, isSearchActive, index)
                    val searchUrl = buildDynamicSearchUrl(field, searchText)
                    fetchFilterValue(fieldId, searchUrl, uiType = field.uiType, moduleApiName = field.moduleApiName, index = index)
                }
            }

            else -> {
                return
            }
        }
    }

    /**
     * Same flow as allowedValueSearch, limited to PickListField fields and matching picks by
     * display_value.
     */
    fun pickListSearch(fieldId: String, searchText: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields
        val isFilterSearchOn = _isFilterSearchOn.value
        if (searchText.isNotEmpty()) {
            if (isFilterSearchOn) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val updatedSearchFields = searchFieldsState.fields.fields.map { meta ->
                    if (meta.id == fieldId && meta is PickListField) {
                        processAllowedValueSearch(withFullValues(meta, index), searchText)
                    } else {
                        meta
                    }
                }
                setSearchFieldsState(
                    index,
                    FilterFieldState.Data(FieldWrapperMeta(true, updatedSearchFields))
                )
            }
            val updatedFields = fields.map { meta ->
                if (meta.id == fieldId && meta is PickListField) {
                    processAllowedValueSearch(withFullValues(meta, index), searchText)
                } else {
                    meta
                }
            }

            // This path writes the wrapper with enableApplyButton false, as allowedValueSearch
            // does. Most other methods rebuild it with true.
            setFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(false, updatedFields))
            )
        } else {
            if (isFilterSearchOn) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val updatedSearchFields = searchFieldsState.fields.fields.map { meta ->
                    if (meta.id == fieldId && meta is PickListField) {
                        processAllowedValueSearchOff(withFullValues(meta, index))
                    } else {
                        meta
                    }
                }
                setSearchFieldsState(
                    index,
                    FilterFieldState.Data(FieldWrapperMeta(true, updatedSearchFields))
                )
            }
            val updatedFields = fields.map { meta ->
                if (meta.id == fieldId && meta is PickListField) {
                    processAllowedValueSearchOff(withFullValues(meta, index))
                } else {
                    meta
                }
            }
            setFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(false, updatedFields))
            )
        }
    }

    /**
     * Changes the selected comparator of one field through the imported list-based
     * updateFieldComparator, on the search list as well when search is on.
     */
    fun updateFieldComparator(fieldId: String, comparator: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val updatedSearchFilterFields = updateFieldComparator(
                searchFieldsState.fields.fields,
                fieldId,
                comparator
            )
            setSearchFieldsState(
                index,
                FilterFieldState.Data(searchFieldsState.fields.copy(fields = updatedSearchFilterFields))
            )
        }

        // The three-argument call resolves to the imported top-level function, not to this member.
        val updatedFilterFields = updateFieldComparator(fields, fieldId, comparator)
        // The state is read again. Since the cast above already required Data, the non-Data
        // branches only return the state unchanged.
        val updatedFieldsState = when (val currentState = getFieldsState(index)) {
            is FilterFieldState.Data -> currentState.copy(
                fields = currentState.fields.copy(fields = updatedFilterFields)
            )
            is FilterFieldState.Error, FilterFieldState.Idle, FilterFieldState.Loading -> currentState
        }
        setFieldsState(index, updatedFieldsState)

    }

    /**
     * The search and main copies are toggled separately, each from its own current value, and
     * Apply is enabled afterwards.
     */
    fun expandFieldValue(fieldId: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields

        if (_isFilterSearchOn.value) {
            val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val updatedFields = searchFieldsState.fields.fields.map { meta ->
                if (meta.id == fieldId) {
                    toggleFieldExpanded(meta)
                } else {
                    meta
                }
            }
            setSearchFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(true, updatedFields))
            )
        }

        val updatedFields = fields.map { meta ->
            if (meta.id == fieldId) {
                toggleFieldExpanded(meta)
            } else {
                meta
            }
        }
        _enableFilterApplyButton.value = true
        setFieldsState(
            index,
            FilterFieldState.Data(FieldWrapperMeta(true, updatedFields))
        )
    }

    /**
     * Collapses one field on the main list first and then, if search was on at call time, on the
     * search list, both with enableApplyButton true in the wrapper.
     */
    fun fieldValueSearchOff(fieldId: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields
        val isSearchOn = _isFilterSearchOn.value
        val updatedFields = fields.map { meta ->
            if (meta.id == fieldId) {
                // Collapsing a static field drops its search results: allowed values become an
                // empty list and pick lists become an empty SimplePickList.
                when (meta) {
                    is AllowedValuesFieldType -> {
                        meta.copy(
                            searchingValues = ListFieldValueState.AllowedValueList(
                                allowedValues = emptyList()
                            ),
                            isValueExpanded = false
                        )
                    }
                    is TimeZoneField.DateSelectionFieldMeta -> meta.copy(isValueExpanded = false)
                    is DynamicAllowedValueList -> {
                        // Dynamic fields keep their values and only have their search results
                        // reset to Idle.
                        meta.copy(
                            searchingValues = FieldValueResponseState.Idle,
                            isValueExpanded = false
                        )
                    }
                    is DynamicPickList -> {
                        meta.copy(
                            searchingValues = FieldValueResponseState.Idle,
                            isValueExpanded = false
                        )
                    }
                    is PickListField -> {
                        meta.copy(
                            searchingValues = ListFieldValueState.SimplePickList(
                                mutableListOf()
                            ),
                            isValueExpanded = false
                        )
                    }
                    is TextTypeFieldMeta -> meta.copy(isValueExpanded = false)
                    is TimeZoneField.TimeSelectionFieldMeta -> meta.copy(isValueExpanded = false)
                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> meta.copy(isValueExpanded = false)
                    is MultiTextTypeFieldMeta -> meta.copy(isValueExpanded = false)
                }
            } else {
                meta
            }
        }
        setFieldsState(
            index,
            FilterFieldState.Data(FieldWrapperMeta(true, updatedFields))
        )

        if (isSearchOn) {
            val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val updatedSearchFields = searchFieldsState.fields.fields.map { meta ->
                if (meta.id == fieldId) {
                    when (meta) {
                        is AllowedValuesFieldType -> {
                            meta.copy(
                                searchingValues = ListFieldValueState.AllowedValueList(
                                    allowedValues = emptyList()
                                ),
                                isValueExpanded = false
                            )
                        }
                        is TimeZoneField.DateSelectionFieldMeta -> meta.copy(isValueExpanded = false)
                        is DynamicAllowedValueList -> {
                            meta.copy(
                                searchingValues = FieldValueResponseState.Idle,
                                isValueExpanded = false
                            )
                        }
                        is DynamicPickList -> {
                            meta.copy(
                                searchingValues = FieldValueResponseState.Idle,
                                isValueExpanded = false
                            )
                        }
                        is PickListField -> {
                            meta.copy(
                                searchingValues = ListFieldValueState.SimplePickList(
                                    mutableListOf()
                                ),
                                isValueExpanded = false
                            )
                        }
                        is TextTypeFieldMeta -> meta.copy(isValueExpanded = false)
                        is TimeZoneField.TimeSelectionFieldMeta -> meta.copy(isValueExpanded = false)
                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> meta.copy(isValueExpanded = false)
                        is MultiTextTypeFieldMeta -> meta.copy(isValueExpanded = false)
                    }
                } else {
                    meta
                }
            }
            setSearchFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(true, updatedSearchFields))
            )
        }
    }

    /**
     * Puts the field into Loading, unless it should stay visible, then starts the fetch. Example:
     * a field already holding Data and fetched with a URL that contains "filter=" keeps its list
     * on screen while a search runs, instead of switching to Loading.
     */
    fun fetchFilterValue(fieldId: String, url: String, uiType: Int, moduleApiName: String, index: Int) {

        if (_isFilterSearchOn.value) {
            val currentState = getSearchFieldsState(index) as FilterFieldState.Data
            val oldSearchDataList = currentState.fields.fields
            val newSearchDataList = oldSearchDataList.map {
                if (it.id == fieldId) {
                    when (it) {
                        is AllowedValuesFieldType -> it

                        is TimeZoneField.DateSelectionFieldMeta -> it

                        is DynamicAllowedValueList -> {
                            // The search copy gets the same Loading rule as the main copy below.
                            if (shouldKeepDynamicFieldVisibleWhileSearching(it, url)) {
                                it
                            } else {
                                it.copy(
                                    fieldValue = FieldValueResponseState.Loading,
                                )
                            }

                        }

                        is DynamicPickList -> {
                            if (shouldKeepDynamicFieldVisibleWhileSearching(it, url)) {
                                it
                            } else {
                                it.copy(
                                    fieldValue = FieldValueResponseState.Loading,
                                )
                            }

                        }

                        is PickListField -> it

                        is TextTypeFieldMeta -> it

                        is TimeZoneField.TimeSelectionFieldMeta -> it

                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> it

                        is MultiTextTypeFieldMeta -> it
                    }
                } else {
                    it
                }
            }
            setSearchFieldsState(
                index,
                FilterFieldState.Data(fields = FieldWrapperMeta(true, newSearchDataList))
            )
        }

        val currentState = getFieldsState(index) as FilterFieldState.Data
        val oldDataList = currentState.fields.fields
        val newDataList = oldDataList.map {
            if (it.id == fieldId) {
                when (it) {
                    is AllowedValuesFieldType -> it

                    is TimeZoneField.DateSelectionFieldMeta -> it

                    is DynamicAllowedValueList -> {
                        if (shouldKeepDynamicFieldVisibleWhileSearching(it, url)) {
                            it
                        } else {
                            it.copy(
                                fieldValue = FieldValueResponseState.Loading,
                            )
                        }

                    }

                    is DynamicPickList -> {
                        if (shouldKeepDynamicFieldVisibleWhileSearching(it, url)) {
                            it
                        } else {
                            it.copy(
                                fieldValue = FieldValueResponseState.Loading,
                            )
                        }

                    }

                    is PickListField -> it

                    is TextTypeFieldMeta -> it

                    is TimeZoneField.TimeSelectionFieldMeta -> it

                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> it

                    is MultiTextTypeFieldMeta -> it
                }
            } else {
                it
            }
        }
        // The main list is written before the fetch starts, so collectors see Loading before the
        // fetch result replaces it.
        setFieldsState(index, FilterFieldState.Data(fields = FieldWrapperMeta(true, newDataList)))
        fetchFilterValueMeta(fieldId, url, uiType, moduleApiName, index)
    }

    // Rebuilds the field with the ticked values chosen, cleared search text and, for list fields, a DATA selection state.
    private fun processCheckedPickListField(aField: FieldMeta): FieldMeta {
        // Kinds without a value list only lose their searchValue.
        return when (aField) {
            is AllowedValuesFieldType -> {
                // Both the full values and the search results take isSelected from isChecked, so a
                // value that is not ticked also loses its chosen mark.
                aField.copy(
                    searchValue = "",
                    isValueExpanded = aField.isValueExpanded,
                    fieldValue = ListFieldValueState.AllowedValueList(aField.fieldValue.allowedValues.map { it.copy(isSelected = it.isChecked) }),
                    searchingValues = ListFieldValueState.AllowedValueList(
                        allowedValues = aField.searchingValues.allowedValues.map { it.copy(isSelected = it.isChecked) }),
                    selectedValue = FilterSelectionValueState.DATA
                )
            }

            is TimeZoneField.DateSelectionFieldMeta -> {
                aField.copy(
                    searchValue = ""
                )
            }

            is DynamicAllowedValueList -> {
                // A dynamic list without Data is returned unchanged, searchValue included.
                val fieldValue = aField.fieldValue as? FieldValueResponseState.Data
                if (fieldValue == null) {
                    aField
                } else {
                    val allowedValues = fieldValue.value.allowedValues
                    // mapTo copies each item with isSelected set from isChecked, so the ticked
                    // values become the chosen ones and the new field does not share item
                    // instances with the old one.
                    val processedValues = allowedValues
                        .mapTo(mutableListOf()) { it.copy(isSelected = it.isChecked) }
                    val searchingSeed = (aField.searchingValues as? FieldValueResponseState.Data)
                        ?.value
                        ?.allowedValues
                        ?.mapTo(mutableListOf()) { it.copy(isSelected = it.isChecked) }
                        ?: mutableListOf()
                    // Values ticked only in the search results are appended to the main list.
                    // Example: fieldValue holds A ticked and searchingValues holds B ticked; the
                    // result holds both A and B, each chosen.
                    mergeMissingDynamicSelections(processedValues, searchingSeed)
                    aField.copy(
                        searchValue = "",
                        isValueExpanded = aField.isValueExpanded,
                        fieldValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(processedValues)),
                        searchingValues = if (searchingSeed.isNotEmpty())
                            FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(searchingSeed))
                        else aField.searchingValues,
                        selectedValue = FilterSelectionValueState.DATA
                    )
                }
            }

            is DynamicPickList -> {
                val fieldValue = aField.fieldValue as? FieldValueResponseState.Data
                if (fieldValue == null) {
                    aField
                } else {
                    val allowedValues = fieldValue.value.allowedValues
                    val processedValues = allowedValues
                        .mapTo(mutableListOf()) { it.copy(isSelected = it.isChecked) }
                    val searchingSeed = (aField.searchingValues as? FieldValueResponseState.Data)
                        ?.value
                        ?.allowedValues
                        ?.mapTo(mutableListOf()) { it.copy(isSelected = it.isChecked) }
                        ?: mutableListOf()
                    mergeMissingDynamicSelections(processedValues, searchingSeed)
                    aField.copy(
                        searchValue = "",
                        isValueExpanded = aField.isValueExpanded,
                        fieldValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(processedValues)),
                        searchingValues = if (searchingSeed.isNotEmpty())
                            FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(searchingSeed))
                        else aField.searchingValues,
                        selectedValue = FilterSelectionValueState.DATA
                    )
                }
            }

            is PickListField -> {
                // An empty search list is kept as the same object rather than rebuilt.
                aField.copy(
                    searchValue = "",
                    isValueExpanded = aField.isValueExpanded,
                    fieldValue = ListFieldValueState.SimplePickList(aField.fieldValue.picks.map { it.copy(isSelected = it.isChecked) }),
                    searchingValues = if (aField.searchingValues.picks.isNotEmpty()) ListFieldValueState.SimplePickList(
                        aField.searchingValues.picks.map { it.copy(isSelected = it.isChecked) }) else aField.searchingValues,
                    selectedValue = FilterSelectionValueState.DATA
                )
            }

            is TextTypeFieldMeta -> {
                aField.copy(
                    searchValue = ""
                )
            }

            is TimeZoneField.TimeSelectionFieldMeta -> {
                aField.copy(searchValue = "")
            }

            is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                aField.copy(searchValue = "")
            }

            is MultiTextTypeFieldMeta -> {
                aField.copy(searchValue = "")
            }
        }
    }

    /**
     * Applies one tick or untick. Static values are matched by allowedValue.secondary. A tick sets
     * only isChecked; isSelected is set later, when processCheckedPickListField commits. An untick
     * clears both flags at once.
     */
    private fun processUpdateSelectedAllowedValue(
        aField: FieldMeta,
        isChecked: Boolean,
        selectedVal: SelectableAllowedValue,
        isSearchField: Boolean
    ): FieldMeta {
        return when (aField) {
            is AllowedValuesFieldType -> {
                val allowedValues = aField.fieldValue.allowedValues
                val updatedValue = mutableListOf<SelectableAllowedValue>()

                val searchingValues = aField.searchingValues.allowedValues
                // An empty search list is kept as it is; a non-empty one gets the same change for
                // the clicked value.
                val keepSearchingValues = searchingValues.isEmpty()
                val updatedSearchValues = mutableListOf<SelectableAllowedValue>()
                if (!keepSearchingValues) {
                    searchingValues.forEach {
                        var updatedItem = it
                        if (updatedItem.allowedValue.secondary == selectedVal.allowedValue.secondary) {
                            updatedItem = if (!isChecked) {
                                it.copy(isSelected = false, isChecked = false)
                            } else {
                                it.copy(isChecked = true)
                            }
                        }
                        updatedSearchValues.add(updatedItem)
                    }
                }

                allowedValues.forEach {
                    var updatedItem = it
                    // On the main list of a single-select field, the clicked value is ticked or
                    // unticked, and every other value loses its tick but keeps isSelected.
                    if (aField.isSingleSelect) {
                        if (it.allowedValue.secondary == selectedVal.allowedValue.secondary) {
                            if (!isChecked) {
                                updatedItem =
                                    it.copy(isSelected = false, isChecked = false)
                            } else {
                                updatedItem =
                                    it.copy(isChecked = true)
                            }
                        } else {
                            if (!isSearchField) {
                                updatedItem =
                                    it.copy(isChecked = false)
                            } else {
                                if (!isChecked) {
                                    updatedItem =
                                        it.copy(isSelected = false, isChecked = false)
                                } else {
                                    updatedItem =
                                        it.copy(isChecked = true)
                                }
                            }
                        }
                    } else {
                        // Multi-select: only the clicked value changes.
                        if (it.allowedValue.secondary == selectedVal.allowedValue.secondary) {
                            if (!isChecked) {
                                updatedItem =
                                    it.copy(isSelected = false, isChecked = false)
                            } else {
                                updatedItem =
                                    it.copy(isChecked = true)
                            }
                        }
                    }
                    updatedValue.add(updatedItem)
                }

                // True only when some value is still chosen and the search list is not empty.
                val hasAtLeastOneSelection =
                    updatedValue.any { it.isSelected } && updatedSearchValues.isNotEmpty()

                val searchingUpdatedValues =
                    if (keepSearchingValues) aField.searchingValues else ListFieldValueState.AllowedValueList(
                        updatedSearchValues
                    )
                aField.copy(
                    searchValue = "",
                    fieldValue = ListFieldValueState.AllowedValueList(updatedValue),
                    searchingValues = searchingUpdatedValues,
                    selectedValue = if (isChecked) FilterSelectionValueState.DATA else {
                        // An untick keeps DATA only while another value is still chosen. Example:
                        // values A, chosen and ticked, and B, plain; unticking A leaves nothing
                        // chosen, so the field reports EMPTY and, with nothing ticked, collapses.
                        if (updatedValue.any { it.isSelected }) {
                            FilterSelectionValueState.DATA
                        } else FilterSelectionValueState.EMPTY
                    },
                    hasAtLeastOneSelection = hasAtLeastOneSelection,
                    isValueExpanded = if (isChecked) aField.isValueExpanded else {
                        if (updatedValue.any { it.isChecked }) aField.isValueExpanded
                        else false
                    }
                )
            }
            is TimeZoneField.DateSelectionFieldMeta -> throw NotImplementedError()
            is DynamicAllowedValueList -> {
                // A dynamic list with no Data reads as an empty list, so the first tick on such a
                // field builds a one-item list from selectedVal.
                val fieldValue = aField.fieldValue as? FieldValueResponseState.Data
                val allowedValue = fieldValue?.value?.allowedValues ?: arrayListOf()
                val searchValue = aField.searchingValues as? FieldValueResponseState.Data
                val allowedSearchValue = searchValue?.value?.allowedValues ?: listOf()
                // The search results get the change first; a clicked value missing from them is
                // appended only while the field's value search is on.
                val updatedSearchValues =
                    updateDynamicSearchSelectionValues(
                        allowedSearchValue,
                        selectedVal,
                        isChecked,
                        aField.isValueSearchOn
                    )
                // The main list then gets the change; a ticked value missing from it is appended,
                // copied from the matching search result when there is one.
                val updatedValue = updateDynamicSelectionValues(
                    allowedValue,
                    updatedSearchValues,
                    selectedVal,
                    isChecked
                )

                // A non-empty search list alone makes this true; otherwise a ticked or chosen
                // value is needed and the value search must be on.
                val hasAtLeastOneSelection =
                    if (updatedSearchValues.isNotEmpty()) {
                        true
                    } else {
                        updatedValue.any { it.isChecked || it.isSelected } && aField.isValueSearchOn
                    }

                // searchingValues is written as Data here even when the list is empty.
                val searchedValues =
                    FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(updatedSearchValues.toMutableList()))
                aField.copy(
                    fieldValue = FieldValueResponseState.Data(
                        ListFieldValueState.AllowedValueList(
                            updatedValue.toMutableList()
                        )
                    ),
                    searchingValues = searchedValues,
                    selectedValue = if (isChecked) FilterSelectionValueState.DATA else {
                        // Unlike the static branch, an untick keeps DATA while any value is still
                        // ticked, rather than chosen.
                        if (updatedValue.any { it.isChecked }) {
                            FilterSelectionValueState.DATA
                        } else FilterSelectionValueState.EMPTY
                    },
                    hasAtLeastOneSelection = hasAtLeastOneSelection,
                )
            }
            is DynamicPickList -> throw NotImplementedError()
            is PickListField -> throw NotImplementedError()
            is TextTypeFieldMeta -> throw NotImplementedError()
            is TimeZoneField.TimeSelectionFieldMeta -> throw NotImplementedError()
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> throw NotImplementedError()
            is MultiTextTypeFieldMeta -> throw NotImplementedError()
        }
    }

    /**
     * Applies one tick or untick to a PickListField, matching picks by id.
     */
    private fun processUpdatePickListSelectedValue(
        aField: FieldMeta,
        isChecked: Boolean,
        selectedVal: SelectablePicker,
        isSearchField: Boolean
    ): FieldMeta {
        return when (aField) {
            is AllowedValuesFieldType -> throw NotImplementedError()
            is TimeZoneField.DateSelectionFieldMeta -> throw NotImplementedError()
            is DynamicAllowedValueList -> throw NotImplementedError()
            is DynamicPickList -> throw NotImplementedError()
            is PickListField -> {
                val pickList = aField.fieldValue.picks
                val updatedValue = mutableListOf<SelectablePicker>()

                val searchValues = aField.searchingValues.picks
                // The search copy keeps an empty search list. The main copy rebuilds the list
                // while value search is on, and otherwise keeps it only when it is empty.
                val keepSearchingValues = if (isSearchField) {
                    searchValues.isEmpty()
                } else {
                    if (aField.isValueSearchOn) {
                        false
                    } else searchValues.isEmpty()
                }
                val updatedSearchValues = mutableListOf<SelectablePicker>()
                if (!keepSearchingValues) {
                    searchValues.forEach {
                        var updatedItem = it
                        if (updatedItem.id == selectedVal.id) {
                            // In the main copy, an untick in the search list clears only
                            // isChecked, while the search copy clears isSelected too.
                            updatedItem = if (isSearchField) {
                                if (!isChecked) {
                                    it.copy(isSelected = false, isChecked = false)
                                } else {
                                    it.copy(isChecked = isChecked)
                                }
                            } else it.copy(isChecked = isChecked)
                        }
                        updatedSearchValues.add(updatedItem)
                    }
                }

                // The full list gets the change on the clicked pick: a tick sets isChecked, an
                // untick clears both flags.
                pickList.forEach {
                    var insertedValue = it
                    if (it.id == selectedVal.id) {
                        insertedValue = if (!isChecked) {
                            it.copy(isSelected = false, isChecked = false)
                        } else it.copy(isChecked = true)
                    }
                    updatedValue.add(insertedValue)
                }
                // hasAtLeastOneSelection needs at least one checked pick and a non-empty search
                // list.
                val noPickChecked = !updatedValue.any { it.isChecked }
                val hasAtLeastOneSelection =
                    !noPickChecked && updatedSearchValues.isNotEmpty()

                val searchingUpdatedValues =
                    if (keepSearchingValues) aField.searchingValues else ListFieldValueState.SimplePickList(
                        updatedSearchValues
                    )
                aField.copy(
                    searchValue = "",
                    fieldValue = ListFieldValueState.SimplePickList(updatedValue),
                    searchingValues = searchingUpdatedValues,
                    selectedValue = if (isChecked) FilterSelectionValueState.DATA else {
                        // Unlike allowed values, an untick keeps DATA while any pick is still
                        // ticked.
                        if (updatedValue.any { it.isChecked }) FilterSelectionValueState.DATA
                        else FilterSelectionValueState.EMPTY
                    },
                    hasAtLeastOneSelection = hasAtLeastOneSelection,
                    isValueExpanded = if (isChecked) aField.isValueExpanded else {
                        // An untick that leaves no pick ticked collapses the field.
                        if (noPickChecked) false else {
                            aField.isValueExpanded
                        }
                    }
                )
            }
            is TextTypeFieldMeta -> throw NotImplementedError()
            is TimeZoneField.TimeSelectionFieldMeta -> throw NotImplementedError()
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> throw NotImplementedError()
            is MultiTextTypeFieldMeta -> throw NotImplementedError()
        }
    }

    /**
     * Applies one tick or untick to a dynamic list. A field whose fieldValue is not Data leaves
     * the also block early and is returned unchanged.
     */
    private fun processUpdateSelectedDynamicAllowedValue(
        aField: FieldMeta,
        isChecked: Boolean,
        selectedVal: SelectableAllowedValue,
    ): FieldMeta {
        when(aField) {
            is AllowedValuesFieldType -> TODO()
            is TimeZoneField.DateSelectionFieldMeta -> TODO()
            is DynamicAllowedValueList -> {
                // Inside also, return@also leaves only the lambda, while the return statement
                // below leaves the whole method with the new copy.
                aField.also { it ->
                    val fieldSelectedValues =
                        ((it.fieldValue as? FieldValueResponseState.Data)?.value)
                            ?: return@also
                    val searchingList =
                        it.searchingValues.let { responseState ->
                            if (responseState is FieldValueResponseState.Data) {
                                responseState.value?.allowedValues ?: emptyList()
                            } else {
                                emptyList()
                            }
                        }
                    // The search results are updated when the field's search flag is on or when
                    // results are present.
                    val isValueSearchOn = it.isValueSearchOn || searchingList.isNotEmpty()

                    val allowedValues = fieldSelectedValues.allowedValues.toMutableList()
                    val searchingValues = searchingList.toMutableList()

                    if (isValueSearchOn) {
                        // Every entry that matches by isSameLookupValue is changed, so duplicates
                        // stay in step. A value missing from either list is not added here.
                        searchingValues.forEachIndexed { index, element ->
                            if (isSameLookupValue(element, selectedVal)) {
                                searchingValues[index] = if (isChecked.not()) {
                                    element.copy(isSelected = false, isChecked = false)
                                } else {
                                    element.copy(isChecked = true)
                                }
                            }
                        }
                    }

                    allowedValues.forEachIndexed { index, element ->
                        if (isSameLookupValue(element, selectedVal)) {
                            allowedValues[index] = if (isChecked.not()) {
                                element.copy(isSelected = false, isChecked = false)
                            } else {
                                element.copy(isChecked = true)
                            }
                        }
                    }
                    val fieldSelectedState = FieldValueResponseState.Data(
                        ListFieldValueState.AllowedValueList(
                            allowedValues
                        )
                    )
                    // Without an active search, the search slot keeps its original state object.
                    val fieldSearchingState = if (isValueSearchOn) {
                        FieldValueResponseState.Data(
                            ListFieldValueState.AllowedValueList(
                                searchingValues
                            )
                        )
                    } else {
                        it.searchingValues
                    }
                    // The Done button shows while any search result is ticked. Without an active
                    // search the list is empty, so the button is hidden.
                    val isAnyItemSelectedForSearch = searchingValues.any { value -> value.isChecked }
                    // A tick always gives DATA; an untick keeps DATA only while some value in the
                    // full list is still chosen.
                    val outputFilterState = if(isChecked) {
                        FilterSelectionValueState.DATA
                    }else {
                        if(allowedValues.any { value -> value.isSelected }) {
                            FilterSelectionValueState.DATA
                        }else {
                            FilterSelectionValueState.EMPTY
                        }
                    }

                    // takeIf keeps the current expansion only after a tick or while something
                    // stays ticked; otherwise it yields null and the field collapses.
                    val isListExpanded = it.isValueExpanded.takeIf {
                        isChecked || allowedValues.any { value -> value.isChecked }
                    } ?: false
                    return it.copy(
                        errorText = "",
                        fieldValue = fieldSelectedState,
                        searchingValues = fieldSearchingState,
                        isValueExpanded = isListExpanded,
                        selectedValue = outputFilterState,
                        showDoneBtn = isAnyItemSelectedForSearch
                    )
                }
            }
            is DynamicPickList -> {
                // Same handling as the DynamicAllowedValueList branch above, with the expansion
                // rule written without takeIf.
                aField.also { it ->
                    val fieldSelectedValues =
                        ((it.fieldValue as? FieldValueResponseState.Data)?.value)
                            ?: return@also
                    val searchingList =
                        it.searchingValues.let { responseState ->
                            if (responseState is FieldValueResponseState.Data) {
                                responseState.value?.allowedValues ?: emptyList()
                            } else {
                                emptyList()
                            }
                        }
                    val isValueSearchOn = it.isValueSearchOn || searchingList.isNotEmpty()

                    val allowedValues = fieldSelectedValues.allowedValues.toMutableList()
                    val searchingValues = searchingList.toMutableList()
                    if (isValueSearchOn) {
                        searchingValues.forEachIndexed { index, element ->
                            if (isSameLookupValue(element, selectedVal)) {
                                searchingValues[index] = if (isChecked.not()) {
                                    element.copy(isSelected = false, isChecked = false)
                                } else {
                                    element.copy(isChecked = true)
                                }
                            }
                        }
                    }

                    allowedValues.forEachIndexed { index, element ->
                        if (isSameLookupValue(element, selectedVal)) {
                            allowedValues[index] = if (isChecked.not()) {
                                element.copy(isSelected = false, isChecked = false)
                            } else {
                                element.copy(isChecked = true)
                            }
                        }
                    }
                    val fieldSelectedState = FieldValueResponseState.Data(
                        ListFieldValueState.AllowedValueList(
                            allowedValues
                        )
                    )
                    val fieldSearchingState = if (isValueSearchOn) {
                        FieldValueResponseState.Data(
                            ListFieldValueState.AllowedValueList(
                                searchingValues
                            )
                        )
                    } else {
                        it.searchingValues
                    }
                    val isAnyItemSelectedForSearch = searchingValues.any { value -> value.isChecked }
                    val outputFilterState = if(isChecked) {
                        FilterSelectionValueState.DATA
                    }else {
                        if(allowedValues.any { value -> value.isSelected }) {
                            FilterSelectionValueState.DATA
                        }else {
                            FilterSelectionValueState.EMPTY
                        }
                    }
                    return it.copy(
                        errorText = "",
                        fieldValue = fieldSelectedState,
                        searchingValues = fieldSearchingState,
                        selectedValue = outputFilterState,
                        isValueExpanded = it.isValueExpanded.let { _ ->
                            if(isChecked || allowedValues.any { value -> value.isChecked }) {
                                it.isValueExpanded
                            } else {
                                false
                            }
                        },
                        showDoneBtn = isAnyItemSelectedForSearch
                    )
                }
            }
            is PickListField -> TODO()
            is TextTypeFieldMeta -> TODO()
            is TimeZoneField.TimeSelectionFieldMeta -> TODO()
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()
            is MultiTextTypeFieldMeta -> TODO()
        }
        // Field without a current value list is returned unchanged
        return aField
    }

        /**
         * Stores typed or picked text on the field as a copy with errorText cleared.
         * isForStartDate matters only for time fields.
         */
        private fun processUpdateTextValue(
        aField: FieldMeta,
        enteredValue: String,
        isForStartDate: Boolean,
        formattedValue: String = "",
    ): FieldMeta {
            // Logs the field and both values at error level on every call.
            Log.e("updateTextValue", "text value $aField $enteredValue $formattedValue")
            return when(aField) {
                is AllowedValuesFieldType -> TODO()
                is TimeZoneField.DateSelectionFieldMeta -> {
                    // Date fields need a selected comparator; the !! throws NullPointerException
                    // when none is selected.
                    return aField.also { it ->
                        val selectedComparator = it.comparator.firstOrNull { comparator ->
                            comparator.isSelected
                        }!!
                        if (selectedComparator.comparator.second == OperattorKey.betweenText) {
                            // For between, the input is split on "-": part 0 is the start and part
                            // 1 the end, in epoch millis, the end empty until it is picked. With
                            // no "-" there is no index 1 and this throws.
                            val parts = enteredValue.split("-")
                            val startValue = parts[0]
                            val endValue = parts[1]
                            // The start must parse as a Long or this throws NumberFormatException;
                            // the end falls back to 0. Example: "100-200" gives timeMilli 100 and
                            // endTimeMilli 200, while "100-" gives an empty end with endTimeMilli
                            // 0.
                            val millis = startValue.toLong()

                            return it.copy(errorText = "",
                                fieldValue = TextValueState.SimpleTextValue(startValue),
                                timeMilli = millis,
                                endDate = TextValueState.SimpleTextValue(endValue),
                                endTimeMilli = endValue.toLongOrNull() ?: 0L)
                        } else {
                            // A single date keeps the raw text and the formatted display value;
                            // timeMilli is not changed here.
                            return it.copy(errorText = "", fieldValue = TextValueState.SimpleTextValue(
                                enteredValue
                            ), formatedDisplayValue = formattedValue)
                        }
                    }
                }
                is DynamicAllowedValueList -> TODO()
                is DynamicPickList -> TODO()
                is PickListField -> TODO()
                is TextTypeFieldMeta -> {
                    return aField.let {
                        it.copy(errorText = "", fieldValue = FieldValueState.TextFieldValue(
                            enteredValue
                        ))
                    }
                }
                is TimeZoneField.TimeSelectionFieldMeta -> {
                    // Time input must be epoch milliseconds as text; it is formatted with the
                    // pattern "hh:mm a" and stored as text. isForStartDate chooses the start or
                    // the end slot.
                    val millis = enteredValue.toLong()
                    val formattedTime = IOTUtils.convertMillisToDate(millis, "hh:mm a")
                    return aField.let { it ->
                        if(isForStartDate) {
                           it.copy(errorText = "", fieldValue = TextValueState.SimpleTextValue(
                                formattedTime
                            ))
                        }else {
                            it.copy(errorText = "", endTime = TextValueState.SimpleTextValue(
                                formattedTime
                            ))
                        }
                    }
                }
                is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                    return aField.also { it ->
                        val selectedComparator = it.comparator.firstOrNull { comparator ->
                            comparator.isSelected
                        }!!
                        // Date-time between splits on a single space: part 0 is the start, part 1
                        // the end, and dateAndTime keeps the whole input. With no space there is
                        // no index 1 and this throws.
                        if (selectedComparator.comparator.second == OperattorKey.betweenText) {
                            // For between
                            val parts = enteredValue.split(" ")
                            val startValue = parts[0]
                            val endValue = parts[1]
                            return it.copy(errorText = "",
                                fieldValue = TextValueState.SimpleTextValue(startValue),
                                endDateAndTime = TextValueState.SimpleTextValue(endValue),
                                dateAndTime = enteredValue)
                        }else {
                            // Only start time
                            return it.copy(errorText = "",
                                fieldValue = TextValueState.SimpleTextValue(enteredValue),
                                dateAndTime = enteredValue,
                                formatedDisplayValue = formattedValue)
                        }
                    }
                }
                is MultiTextTypeFieldMeta -> {
                    return aField.let {
                        it.copy(errorText = "", fieldValue = FieldValueState.TextFieldValue(
                            enteredValue
                        ))
                    }
                }
            }
    }

    /**
     * Sets one dynamic field's value-search flag on the main list and, while filter search is on,
     * on the search list, keeping each wrapper's enableApplyButton.
     */
    private fun updateDynamicFieldSearchState(
        fieldId: String,
        isSearchOn: Boolean,
        tabIndex: Int,
    ) {
        val data = getFieldsState(tabIndex) as FilterFieldState.Data
        val newFields =
            data.fields.fields.map { field ->
                if (field.id != fieldId) {
                    field
                } else if (field is DynamicAllowedValueList) {
                    // Opening keeps the current search results. Closing resets them to Idle, so a
                    // reopened dropdown starts with no stale matches. isValueSearchOn always
                    // follows isSearchOn.
                    field.copy(
                        searchingValues = if (isSearchOn) {
                            field.searchingValues
                        } else {
                            FieldValueResponseState.Idle
                        },
                        isValueSearchOn = isSearchOn,
                    )
                } else if (field is DynamicPickList) {
                    field.copy(
                        searchingValues = if (isSearchOn) {
                            field.searchingValues
                        } else {
                            FieldValueResponseState.Idle
                        },
                        isValueSearchOn = isSearchOn,
                    )
                } else {
                    field
                }
            }
        setFieldsState(tabIndex, FilterFieldState.Data(data.fields.copy(fields = newFields)))
        if (_isFilterSearchOn.value) {
            val searchData = getSearchFieldsState(tabIndex) as FilterFieldState.Data
            val newFields =
                searchData.fields.fields.map { field ->
                    if (field.id != fieldId) {
                        field
                    } else if (field is DynamicAllowedValueList) {
                        field.copy(
                            searchingValues = if (isSearchOn) {
                                field.searchingValues
                            } else {
                                FieldValueResponseState.Idle
                            },
                            isValueSearchOn = isSearchOn,
                        )
                    } else if (field is DynamicPickList) {
                        field.copy(
                            searchingValues = if (isSearchOn) {
                                field.searchingValues
                            } else {
                                FieldValueResponseState.Idle
                            },
                            isValueSearchOn = isSearchOn,
                        )
                    } else {
                        field
                    }
                }
            setSearchFieldsState(tabIndex, FilterFieldState.Data(searchData.fields.copy(fields = newFields)))
        }
    }

    /**
     * Decides whether a dynamic field keeps its shown values during a fetch: it must already hold
     * Data, and either the URL carries a search filter or some value is ticked or chosen. Example:
     * an unsearched reload of a field with nothing ticked goes to Loading; the same reload with
     * one ticked value does not.
     */
    private fun shouldKeepDynamicFieldVisibleWhileSearching(
        field: FieldMeta,
        url: String,
    ): Boolean {
        return when (field) {
            is DynamicAllowedValueList -> {
                field.fieldValue is FieldValueResponseState.Data &&
                    (
                        url.contains("filter=") ||
                            field.hasDynamicSelection()
                        )
            }

            is DynamicPickList -> {
                field.fieldValue is FieldValueResponseState.Data &&
                    (
                        url.contains("filter=") ||
                            field.hasDynamicSelection()
                        )
            }

            else -> false
        }
    }

    /**
     * True when a dynamic field holds Data and any value in it is ticked or chosen; every other
     * kind or state gives false.
     */
    private fun FieldMeta.hasDynamicSelection(): Boolean {
        val allowedValues = when (this) {
            is DynamicAllowedValueList -> {
                (fieldValue as? FieldValueResponseState.Data)?.value?.allowedValues
            }

            is DynamicPickList -> {
                (fieldValue as? FieldValueResponseState.Data)?.value?.allowedValues
            }

            else -> {
                null
            }
        } ?: return false

        return allowedValues.any { value ->
            value.isChecked || value.isSelected
        }
    }

    // Strips any existing filter from the field's URL and, for a non-blank search, appends a "contains" filter on the field's label key.
    private fun buildDynamicSearchUrl(
        field: FieldMeta,
        searchText: String,
    ): String {
        // The existing filter parameter and everything after it are cut off, looking for
        // "&filter=" first and then "?filter=". Any other field kind yields an empty string.
        val baseUrl = when (field) {
            is DynamicAllowedValueList ->
                field.url
            is DynamicPickList ->
                field.url
            else ->
                return ""
        }.substringBefore("&filter=")
            .substringBefore("?filter=")
        // Blank text, or a field with no label key, gives the stripped URL, so the fetch loads the
        // unsearched list.
        if (searchText.isBlank()) {
            return baseUrl
        }
        val labelKey = allowedValuesFilterKey[field.id]?.propLabel.orEmpty()
        if (labelKey.isBlank()) {
            return baseUrl
        }
        // The filter holds one condition keyed "1", which compares the label key with comparator
        // "contains" against the search text, and condition_text "(1)".
        val filter = JSONObject().apply {
            put(
                "conditions",
                JSONObject().apply {
                    put(
                        "1",
                        JSONObject().apply {
                            put(
                                "field",
                                JSONObject().apply {
                                    put("api_name", labelKey)
                                },
                            )
                            put("comparator", "contains")
                            put("value", searchText)
                        },
                    )
                },
            )
            put("condition_text", "(1)")
        }
        // URLEncoder applies form encoding, so a space in the search text becomes "+".
        val encodedFilter = URLEncoder.encode(filter.toString(), "UTF-8")
        // A URL that already has a query string gets "&filter=", one that does not gets
        // "?filter=".
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl${separator}filter=$encodedFilter"
    }

    // Keeps the locally selected values of the field when a fresh page of values is fetched.
    private fun mergeFetchedDynamicValues(
        existingField: FieldMeta,
        fetchedValues: ListFieldValueState.AllowedValueList,
    ): ListFieldValueState.AllowedValueList {
        // Collects the ticked or chosen values of the field, first from fieldValue and then from
        // searchingValues. A later match replaces an earlier one, so the search copy wins for a
        // value found in both.
        val selectedValues = mutableListOf<SelectableAllowedValue>()
        fun collect(list: List<SelectableAllowedValue>) {
            val values = list.filter { it.isSelected || it.isChecked }
            values.forEach { selectedValue ->
                val index = selectedValues.indexOfFirst { existingValue ->
                    isSameLookupValue(existingValue, selectedValue)
                }
                if (index == -1) {
                    selectedValues += selectedValue
                } else {
                    selectedValues[index] = selectedValue
                }
            }
        }
        when (existingField) {
            is DynamicAllowedValueList -> {
                (existingField.fieldValue as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
                (existingField.searchingValues as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
            }
            is DynamicPickList -> {
                (existingField.fieldValue as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
                (existingField.searchingValues as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
            }
            else -> return fetchedValues
        }
        // Nothing chosen locally means the fetched list is used as it is.
        if (selectedValues.isEmpty()) {
            return fetchedValues
        }

        // Each fetched value that matches a local choice takes its flags, with isSelected and
        // isChecked both set when either was set. The matched choice is removed, so it is used
        // only once.
        val mergedValues = fetchedValues.allowedValues.map { fetchedValue ->
            val matchingSelectedIndex = selectedValues.indexOfFirst { selectedValue ->
                isSameLookupValue(selectedValue, fetchedValue)
            }
            val matchingSelected = selectedValues.getOrNull(matchingSelectedIndex)
            if (matchingSelectedIndex != -1) {
                selectedValues.removeAt(matchingSelectedIndex)
            }
            if (matchingSelected == null) {
                fetchedValue
            } else {
                val isLocallySelected = matchingSelected.isChecked || matchingSelected.isSelected
                fetchedValue.copy(
                    isSelected = matchingSelected.isSelected || matchingSelected.isChecked,
                    isChecked = isLocallySelected,
                )
            }
        }.toMutableList()

        // Choices not found in the fetched page are appended at the end, chosen and ticked, so
        // they stay visible. Example: local choice Y with fetched W and X gives W, X, Y; local
        // choice X with fetched W and X gives W and a ticked X.
        selectedValues.forEach { selected ->
            val isLocallySelected = selected.isChecked || selected.isSelected
            mergedValues += selected.copy(
                isSelected = selected.isSelected || selected.isChecked,
                isChecked = isLocallySelected,
            )
        }
        return ListFieldValueState.AllowedValueList(mergedValues)
    }

    /**
     * Applies a tick or untick to every matching base value. A tick on a value absent from the
     * base list appends it, taken from the search match if there is one, ticked but not chosen.
     */
    private fun updateDynamicSelectionValues(
        baseValues: List<SelectableAllowedValue>,
        searchValues: List<SelectableAllowedValue>,
        selectedVal: SelectableAllowedValue,
        isChecked: Boolean,
    ): List<SelectableAllowedValue> {
        val searchMatch = searchValues.firstOrNull { isSameLookupValue(it, selectedVal) }
        val updatedBaseValues = baseValues.map { value ->
            if (isSameLookupValue(value, selectedVal)) {
                if (isChecked) {
                    value.copy(
                        isChecked = true,
                    )
                } else {
                    value.copy(
                        isSelected = false,
                        isChecked = false,
                    )
                }
            } else {
                value
            }
        }.toMutableList()
        val updatedIndex = updatedBaseValues.indexOfFirst { value ->
            isSameLookupValue(value, selectedVal)
        }
        if (updatedIndex == -1 && isChecked) {
            updatedBaseValues.add(
                (searchMatch ?: selectedVal).copy(isSelected = false, isChecked = true)
            )
        }
        return updatedBaseValues
    }

    /**
     * Same change for the search results, except that a missing value is appended only when
     * keepSearchResults is true.
     */
    private fun updateDynamicSearchSelectionValues(
        searchValues: List<SelectableAllowedValue>,
        selectedVal: SelectableAllowedValue,
        isChecked: Boolean,
        keepSearchResults: Boolean,
    ): List<SelectableAllowedValue> {
        val updatedSearchValues = searchValues.map { value ->
            if (isSameLookupValue(value, selectedVal)) {
                if (isChecked) {
                    value.copy(
                        isChecked = true,
                    )
                } else {
                    value.copy(
                        isSelected = false,
                        isChecked = false,
                    )
                }
            } else {
                value
            }
        }.toMutableList()
        val updatedIndex = updatedSearchValues.indexOfFirst { value ->
            isSameLookupValue(value, selectedVal)
        }
        if (updatedIndex == -1 && isChecked && keepSearchResults) {
            updatedSearchValues.add(selectedVal.copy(isSelected = false, isChecked = true))
        }
        return updatedSearchValues
    }

    /**
     * Changes targetValues in place, appending each ticked or chosen search value that it does not
     * already contain.
     */
    private fun mergeMissingDynamicSelections(
        targetValues: MutableList<SelectableAllowedValue>,
        searchValues: List<SelectableAllowedValue>,
    ) {
        val selectedValues = searchValues.filter { it.isChecked || it.isSelected }
        selectedValues.forEach { searchSelection ->
            val alreadyIncluded = targetValues.any { value ->
                isSameLookupValue(value, searchSelection)
            }
            if (!alreadyIncluded) {
                targetValues += searchSelection
            }
        }
    }

    // Compares by id, then by secondary value, then by label (ignoring case), using the first key that both values have.
    private fun isSameLookupValue(
        first: SelectableAllowedValue,
        second: SelectableAllowedValue,
    ): Boolean {
        val firstValue = first.allowedValue
        val secondValue = second.allowedValue
        // The first rule both values can use decides; no later key is consulted. Example: ids "7"
        // and "8" with equal secondary values do not match. Two values with every key blank never
        // match.
        return when {
            firstValue.id.isNotBlank() && secondValue.id.isNotBlank() -> {
                firstValue.id == secondValue.id
            }

            firstValue.secondary.isNotBlank() && secondValue.secondary.isNotBlank() -> {
                firstValue.secondary == secondValue.secondary
            }

            firstValue.label.isNotBlank() && secondValue.label.isNotBlank() -> {
                firstValue.label.equals(secondValue.label, ignoreCase = true)
            }

            else -> {
                false
            }
        }
    }

    /**
     * Chooses the key in the same order as isSameLookupValue: id, then secondary, then label,
     * whichever is the first non-blank one.
     */
    private fun lookupSelectionKey(value: SelectableAllowedValue): String {
        return when {
            value.allowedValue.id.isNotBlank() -> value.allowedValue.id
            value.allowedValue.secondary.isNotBlank() -> value.allowedValue.secondary
            else -> value.allowedValue.label
        }
    }

    /**
     * The field with its full value list, which a local value search is made from and which comes
     * back when the search is off: a field not under search holds its full list, kept here; under
     * search, the kept list is given back with the ticks made since (the values still shown).
     */
    private fun withFullValues(aField: FieldMeta, index: Int): FieldMeta {
        // full stores its result under the (index, field id) key on every call. When the field is
        // not under search, the shown list is stored as the full one; when it is, each stored item
        // is swapped for the matching shown item, so ticks made in the narrowed view reach the
        // full list. With nothing stored yet, the shown list is used.
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> full(shown: List<T>, searching: Boolean, same: (T, T) -> Boolean): List<T> =
            (if (!searching) shown else (fullValueLists[index to aField.id] as List<T>? ?: shown)
                .map { kept -> shown.firstOrNull { same(it, kept) } ?: kept })
                .also { fullValueLists[index to aField.id] = it }
        // Matching uses the whole allowedValue for allowed values and the id for picks; a dynamic
        // list without Data is returned unchanged.
        return when (aField) {
            is AllowedValuesFieldType -> aField.copy(fieldValue = ListFieldValueState.AllowedValueList(
                full(aField.fieldValue.allowedValues, aField.allowedValueSearch) { a, b -> a.allowedValue == b.allowedValue }))
            is PickListField -> aField.copy(fieldValue = ListFieldValueState.SimplePickList(
                full(aField.fieldValue.picks, aField.allowedValueSearch) { a, b -> a.id == b.id }))
            is DynamicAllowedValueList -> (aField.fieldValue as? FieldValueResponseState.Data)?.let { data ->
                aField.copy(fieldValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                    full(data.value.allowedValues, aField.allowedValueSearch) { a, b -> a.allowedValue == b.allowedValue })))
            } ?: aField
            else -> aField
        }
    }

    /**
     * Narrows the field's own value list to labels containing the text, ignoring case, and marks
     * the field as under search. Kinds without a value list are returned as they are.
     */
    private fun processAllowedValueSearch(aField: FieldMeta, searchText: String): FieldMeta {
        when (aField) {
            is AllowedValuesFieldType -> {
                val allowedValues: List<SelectableAllowedValue> = aField.fieldValue.allowedValues
                val updatedAllowedValueSearch: MutableList<SelectableAllowedValue> = mutableListOf()
                val updatedAllowedValueList: MutableList<SelectableAllowedValue> = allowedValues.filter {
                    it.allowedValue.label.contains(searchText, true)
                }.toMutableList()
                updatedAllowedValueSearch.addAll(updatedAllowedValueList)
                return aField.copy(
                    allowedValueSearch = true,
                    fieldValue = ListFieldValueState.AllowedValueList(updatedAllowedValueSearch)
                )
            }

            is TimeZoneField.DateSelectionFieldMeta -> return aField
            is DynamicPickList -> return aField
            is DynamicAllowedValueList -> {
                // The cast assumes the dynamic list holds Data; in any other state it throws
                // ClassCastException.
                val dynamicAllowedValueList =
                    (aField.fieldValue as FieldValueResponseState.Data<ListFieldValueState.AllowedValueList>).value.allowedValues
                val updatedAllowedValueSearch: MutableList<SelectableAllowedValue> = mutableListOf()
                val updatedAllowedValueList: MutableList<SelectableAllowedValue> = dynamicAllowedValueList.filter {
                    it.allowedValue.label.contains(searchText, true)
                }.toMutableList()
                updatedAllowedValueSearch.addAll(updatedAllowedValueList)
                return aField.copy(
                    allowedValueSearch = true,
                    fieldValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(updatedAllowedValueSearch))
                )
            }
            is PickListField -> {
                // Picks are matched on display_value.
                val picks = aField.fieldValue.picks
                val updatedPicks = mutableListOf<SelectablePicker>()
                val updatedPickList: MutableList<SelectablePicker> = picks.filter {
                    it.display_value.contains(searchText, true)
                }.toMutableList()
                updatedPicks.addAll(updatedPickList)
                return aField.copy(
                    allowedValueSearch = true,
                    fieldValue = ListFieldValueState.SimplePickList(updatedPicks)
                )
            }

            is TimeZoneField.DateAndTimeSelectionFieldMeta -> return aField
            is MultiTextTypeFieldMeta -> return aField
            is TextTypeFieldMeta -> return aField
            is TimeZoneField.TimeSelectionFieldMeta -> return aField

        }
    }

    /**
     * Only clears the search flag; the full list has already been put back by withFullValues
     * before this runs.
     */
    private fun processAllowedValueSearchOff(aField: FieldMeta): FieldMeta {
        when (aField) {
            is AllowedValuesFieldType -> return aField.copy(allowedValueSearch = false)
            is TimeZoneField.DateSelectionFieldMeta -> return aField
            is DynamicPickList -> return aField
            is TimeZoneField.TimeSelectionFieldMeta -> return aField
            is TextTypeFieldMeta -> return aField
            is DynamicAllowedValueList -> return aField.copy(
                allowedValueSearch = false
            )

            is PickListField -> return aField.copy(allowedValueSearch = false)
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> return aField
            is MultiTextTypeFieldMeta -> return aField

        }
    }

    /**
     * Flips isValueExpanded, whatever the field kind.
     */
    private fun toggleFieldExpanded(aField: FieldMeta): FieldMeta {
        when (aField) {
            is MultiTextTypeFieldMeta -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is TextTypeFieldMeta -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is TimeZoneField.TimeSelectionFieldMeta -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is AllowedValuesFieldType -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is TimeZoneField.DateSelectionFieldMeta -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is DynamicAllowedValueList -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is DynamicPickList -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is PickListField -> return aField.copy(isValueExpanded = !aField.isValueExpanded)
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> return aField.copy(isValueExpanded = !aField.isValueExpanded)

        }
    }

    private fun copyFieldWithSelection(aField: FieldMeta, selected: Boolean): FieldMeta {
        // Both fieldActionState and selected are set from the same flag, so the two never disagree
        // after this call.
        val fieldAction = if (selected) FilterFieldActionState.SELECTED else FilterFieldActionState.UN_SELECTED
        // Deselecting collapses the field and keeps its error text; selecting clears the error.
        // Text and multi-line text fields are always set expanded.
        when (aField) {
            is AllowedValuesFieldType -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is TimeZoneField.DateSelectionFieldMeta -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is DynamicAllowedValueList -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is DynamicPickList -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is PickListField -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is TextTypeFieldMeta -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = true
            )

            is TimeZoneField.TimeSelectionFieldMeta -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is TimeZoneField.DateAndTimeSelectionFieldMeta -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is MultiTextTypeFieldMeta -> return aField.copy(
                fieldActionState = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = true
            )

        }
    }

    /**
     * Sets only the action state; a null clears it.
     */
    private fun copyFieldWithActionState(aField: FieldMeta, actionState: FilterFieldActionState?): FieldMeta {
        return when (aField) {
            is AllowedValuesFieldType -> aField.copy(fieldActionState = actionState)
            is TimeZoneField.DateSelectionFieldMeta -> aField.copy(fieldActionState = actionState)
            is DynamicAllowedValueList -> aField.copy(fieldActionState = actionState)
            is DynamicPickList -> aField.copy(fieldActionState = actionState)
            is PickListField -> aField.copy(fieldActionState = actionState)
            is TextTypeFieldMeta -> aField.copy(fieldActionState = actionState)
            is TimeZoneField.TimeSelectionFieldMeta -> aField.copy(fieldActionState = actionState)
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> aField.copy(fieldActionState = actionState)
            is MultiTextTypeFieldMeta -> aField.copy(fieldActionState = actionState)
        }
    }

    /**
     * An empty string clears the error.
     */
    private fun copyFieldWithError(aField: FieldMeta, errorText: String): FieldMeta {
        return when (aField) {
            is AllowedValuesFieldType -> aField.copy(errorText = errorText)
            is TimeZoneField.DateSelectionFieldMeta -> aField.copy(errorText = errorText)
            is DynamicAllowedValueList -> aField.copy(errorText = errorText)
            is DynamicPickList -> aField.copy(errorText = errorText)
            is PickListField -> aField.copy(errorText = errorText)
            is TextTypeFieldMeta -> aField.copy(errorText = errorText)
            is TimeZoneField.TimeSelectionFieldMeta -> aField.copy(errorText = errorText)
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> aField.copy(errorText = errorText)
            is MultiTextTypeFieldMeta -> aField.copy(errorText = errorText)
        }
    }

    // Applies the selected filter conditions to the fields and builds the conditions JSON.
    private fun processApplyFilter(
        selectedFields: List<FieldMeta>,
        fields: FieldWrapperMeta,
        index: Int
    ) {
        // An empty selection clears the filter: flags, count, stored ids and filter string all
        // reset, and the fields are shown with Apply disabled. onFilterCleared fires only after
        // that state is set, then the method returns before any JSON is built.
        if (selectedFields.isEmpty()) {
            _isFilterApplied.value = false
            _isFilterOn.value = false
            _enableClearFilter.value = false
            _filtersAppliedCount.value = 0
            previousFilterIds = emptyList()
            filterStringState.value = ""
            setFieldsState(
                index,
                FilterFieldState.Data(
                    FieldWrapperMeta(
                        enableApplyButton = false,
                        fields = fields.fields
                    )
                )
            )
            onFilterCleared?.invoke()
            return
        }
        // Error text for each failing field id; it is written onto the fields only when some check
        // fails.
        val fieldErrors = mutableMapOf<String, String>()
        // Conditions are numbered from 1 by position in selectedFields, and condition_text joins
        // them with AND. Example: three fields give "(1 AND 2 AND 3)".
        val conditions = selectedFields.indices.map { "${it + 1}" }.toMutableList()
        var conditionText = ""
        conditions.forEach {
            conditionText += it
            // indexOf works as a last-item test because the numbers are unique.
            if (conditions.indexOf(it) != conditions.size - 1) {
                conditionText += " AND "
            }
        }

        conditionText = "($conditionText)"
        val mainObject = JSONObject()
        val conditionObject = JSONObject()

        mainObject.put("condition_text", conditionText)

        // Set false by any field that fails its check. The loop still goes through all fields, so
        // every failing field gets its own error text.
        var allFieldsValid = true
        // The loop's index shadows the method parameter, so the key index + 1 is the field's
        // condition number, not the tab index.
        selectedFields.forEachIndexed { index, fieldMeta ->
            when (fieldMeta) {
                is TextTypeFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    // Text fields send the first element of the selected pair as the comparator,
                    // or "equal" with the mapped token for a list-value comparator.
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val fieldValue = fieldMeta.fieldValue.textValue
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)

                    if (fieldValue.isEmpty() && (!isListValueComparator)) {
                        fieldErrors[fieldMeta.id] =
                            "Enter " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        condition.put("field", field)
                        condition.put(
                            "comparator",
                            if (isListValueComparator) "equal"
                            else compareMeta?.first
                        )
                        val value = if (isListValueComparator)
                            defaultValueComparatorMap[compareMeta?.second]
                        else
                            fieldValue
                        condition.put("value", value)
                        conditionObject.put(
                            (index + 1).toString(),
                            condition
                        )
                    }
                }

                is TimeZoneField.DateSelectionFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)

                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    // For a list-value comparator the key itself fills fieldValue, only so the
                    // empty check passes; the token is what is sent below.
                    val fieldValue =
                        if (isListValueComparator) compareMeta?.second ?: ""
                        else if (fieldMeta.fieldValue.fieldValue.isEmpty()) ""
                        else {
                            IOTUtils.convertMillisToDate(
                                fieldMeta.timeMilli,
                                "yyyy-MM-dd"
                            )
                        }

                    if (fieldValue.isEmpty()) {
                        fieldErrors[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        // A range also needs its end text, or the field fails.
                        if (compareMeta?.second == betweenText && fieldMeta.endDate.fieldValue.isEmpty()) {
                            fieldErrors[fieldMeta.id] =
                                "select " + fieldMeta.label + " to filter"
                            allFieldsValid = false
                        } else {
                            val condition = JSONObject()
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first ?: ""
                            )
                            // Between sends a two-element array of {"value": ...} objects, start
                            // first and end second. The start comes from timeMilli and the end
                            // from endTimeMilli, both as yyyy-MM-dd.
                            if (compareMeta?.second == betweenText) {
                                val startValue = JSONObject()
                                startValue.put("value", IOTUtils.convertMillisToDate(fieldMeta.timeMilli, "yyyy-MM-dd"))
                                val endValue = JSONObject()
                                endValue.put(
                                    "value",
                                    IOTUtils.convertMillisToDate(
                                        fieldMeta.endTimeMilli,
                                        "yyyy-MM-dd"
                                    )
                                )
                                val listValue = JSONArray()
                                listValue.put(0, startValue)
                                listValue.put(1, endValue)
                                condition.put("value", listValue)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            } else {
                                val valueObject = JSONObject()
                                if (defaultValueComparatorMap.keys.contains(compareMeta?.second)) {
                                    valueObject.put(
                                        "value",
                                        defaultValueComparatorMap[compareMeta?.second]
                                    )
                                } else {
                                    // Accepts minutes with optional seconds and optional
                                    // fractional seconds, then writes the value with seconds. An
                                    // input with minutes only gains ":00", and a fraction is
                                    // dropped. Other text fails to parse with
                                    // DateTimeParseException.
                                    val formatter = DateTimeFormatterBuilder()
                                        .appendPattern("yyyy-MM-dd'T'HH:mm")
                                        .optionalStart()
                                        .appendPattern(":ss")
                                        .optionalEnd()
                                        .optionalStart()
                                        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                                        .optionalEnd()
                                        .toFormatter()
                                    val formattedDateString =
                                        LocalDateTime.parse(
                                            fieldMeta.fieldValue.fieldValue,
                                            formatter
                                        )
                                            .format(
                                                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                                            )
                                    valueObject.put("value", formattedDateString)
                                }
                                condition.put("value", valueObject)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            }
                        }
                    }
                }

                is PickListField -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    var condition: JSONObject
                    // A pick counts only when it is both chosen and ticked.
                    val fieldValue = fieldMeta.fieldValue.picks.filter { it.isSelected && it.isChecked }

                    if (fieldValue.isEmpty() && !isListValueComparator) {
                        fieldErrors[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        // Without a filter key the field adds no condition, and no error is
                        // recorded for it.
                        if (allowedValuesFilterKey[fieldMeta.id] != null) {
                            condition = JSONObject()
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first
                            )
                            val listValue = JSONArray()
                            if (!isListValueComparator) fieldValue.forEachIndexed { index, selectedPick ->
                                if (allowedValuesFilterKey[fieldMeta.id]!!.propKey == allowedValuesFilterKey[fieldMeta.id]!!.propLabel) {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        selectedPick.display_value
                                    )
                                    listValue.put(index, value)
                                } else {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        selectedPick.display_value
                                    )
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propLabel,
                                        selectedPick.display_value
                                    )
                                    listValue.put(index, value)
                                }
                            }
                            condition.put(
                                "value",
                                if (isListValueComparator)
                                    defaultValueComparatorMap[compareMeta?.second]
                                else listValue
                            )
                            conditionObject.put((index + 1).toString(), condition)
                        }
                    }
                }

                is MultiTextTypeFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val fieldValue = fieldMeta.fieldValue.textValue
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    if (fieldValue.isEmpty() && (!isListValueComparator)) {
                        fieldErrors[fieldMeta.id] =
                            "Enter " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        condition.put("field", field)
                        condition.put(
                            "comparator",
                            if (isListValueComparator) "equal"
                            else compareMeta?.first
                        )
                        condition.put(
                            "value",
                            if (isListValueComparator) defaultValueComparatorMap[compareMeta?.second]
                            else fieldValue
                        )
                        conditionObject.put(
                            (index + 1).toString(),
                            condition
                        )
                    }
                }

                is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)

                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    // For date-time, a list-value comparator fills fieldValue from the comparator
                    // text, only for the empty check.
                    val fieldValue =
                        if (isListValueComparator) compareMeta?.first ?: ""
                        else fieldMeta.fieldValue.fieldValue

                    if (fieldValue.isEmpty()) {
                        fieldErrors[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        if (compareMeta?.second == betweenText && fieldMeta.endDateAndTime.fieldValue.isEmpty()) {
                            fieldErrors[fieldMeta.id] =
                                "select " + fieldMeta.label + " to filter"
                            allFieldsValid = false
                        } else {
                            val condition = JSONObject()
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first ?: ""
                            )
                            if (compareMeta?.second == betweenText) {
                                val startValue = JSONObject()
                                // Range ends are sent as stored, with no reformatting.
                                startValue.put("value", fieldMeta.fieldValue.fieldValue)
                                val endValue = JSONObject()
                                endValue.put("value", fieldMeta.endDateAndTime.fieldValue)
                                val listValue = JSONArray()
                                listValue.put(0, startValue)
                                listValue.put(1, endValue)
                                condition.put("value", listValue)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            } else {
                                val valueObject = JSONObject()
                                if (defaultValueComparatorMap.keys.contains(compareMeta?.second)) {
                                    valueObject.put(
                                        "value",
                                        defaultValueComparatorMap[compareMeta?.second]
                                    )
                                } else {
                                    val formatter = DateTimeFormatterBuilder()
                                        .appendPattern("yyyy-MM-dd'T'HH:mm")
                                        .optionalStart()
                                        .appendPattern(":ss")
                                        .optionalEnd()
                                        .optionalStart()
                                        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                                        .optionalEnd()
                                        .toFormatter()
                                    val formattedDateString =
                                        LocalDateTime.parse(
                                            fieldMeta.fieldValue.fieldValue,
                                            formatter
                                        )
                                            .format(
                                                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                                            )
                                    valueObject.put("value", formattedDateString)
                                }
                                condition.put("value", valueObject)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            }
                        }
                    }
                }

                is DynamicAllowedValueList, is DynamicPickList -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    // A dynamic list in a state other than Data has no values, so it fails unless
                    // a list-value comparator is selected.
                    val fieldValue =
                        if (fieldMeta.fieldValue is FieldValueResponseState.Data)
                            (fieldMeta.fieldValue as FieldValueResponseState.Data).value.allowedValues
                                .filter { it.isSelected && it.isChecked }
                        else listOf()
                    if (fieldValue.isEmpty() && !isListValueComparator) {
                        fieldErrors[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        if (allowedValuesFilterKey[fieldMeta.id] != null) {
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal" else compareMeta?.first
                            )
                            val listValue = JSONArray()
                            if (!isListValueComparator) fieldValue.forEachIndexed { index, selectedItem ->
                                if (allowedValuesFilterKey[fieldMeta.id]!!.propKey == allowedValuesFilterKey[fieldMeta.id]!!.propLabel) {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        selectedItem.allowedValue.secondary
                                    )
                                    listValue.put(index, value)
                                } else {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        selectedItem.allowedValue.secondary
                                    )
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propLabel,
                                        selectedItem.allowedValue.label
                                    )
                                    listValue.put(index, value)
                                }
                            }
                            condition.put(
                                "value",
                                if (isListValueComparator)
                                    defaultValueComparatorMap[compareMeta?.second]
                                else listValue
                            )
                            conditionObject.put(
                                (index + 1).toString(),
                                condition
                            )
                        }
                    }
                }

                is AllowedValuesFieldType -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    val fieldValue =
                        fieldMeta.fieldValue.allowedValues.filter { it.isSelected && it.isChecked }
                    if (fieldValue.isEmpty() && !isListValueComparator) {
                        fieldErrors[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        val filterKey = allowedValuesFilterKey[fieldMeta.id]
                        if (filterKey != null) {
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal" else compareMeta?.first
                            )
                            val listValue = JSONArray()
                            if (!isListValueComparator) fieldValue.forEachIndexed { index, selectedItem ->
                                val value = JSONObject()
                                // Static lists send the label when the keys are equal, and
                                // otherwise the secondary value under propKey and the label under
                                // propLabel.
                                if (filterKey.propKey == filterKey.propLabel) {
                                    value.put(filterKey.propKey, selectedItem.allowedValue.label)
                                } else {
                                    value.put(filterKey.propKey, selectedItem.allowedValue.secondary)
                                    value.put(filterKey.propLabel, selectedItem.allowedValue.label)
                                }
                                listValue.put(index, value)
                            }
                            condition.put(
                                "value",
                                if (isListValueComparator)
                                    defaultValueComparatorMap[compareMeta?.second]
                                else listValue
                            )
                            conditionObject.put(
                                (index + 1).toString(),
                                condition
                            )
                        }
                    }
                }

                is TimeZoneField.TimeSelectionFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)

                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second ?: "")
                    val condition = JSONObject()
                    // For a list-value comparator the mapped token stands in for the value.
                    // Single times and range ends are sent as stored, with no reformatting.
                    val fieldValue =
                        if (!isListValueComparator) fieldMeta.fieldValue.fieldValue
                        else defaultValueComparatorMap[compareMeta?.second] ?: ""

                    if (fieldValue.isEmpty()) {
                        fieldErrors[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        if (compareMeta?.second == betweenText && fieldMeta.endTime.fieldValue.isEmpty()) {
                            fieldErrors[fieldMeta.id] =
                                "select " + fieldMeta.label + " to filter"
                            allFieldsValid = false
                        } else {
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first ?: ""
                            )
                            if (compareMeta?.second == betweenText) {
                                val startValue = JSONObject()
                                startValue.put("value", fieldValue)
                                val endValue = JSONObject()
                                endValue.put(
                                    "value",
                                    fieldMeta.endTime.fieldValue
                                )
                                val listValue = JSONArray()
                                listValue.put(0, startValue)
                                listValue.put(1, endValue)
                                condition.put("value", listValue)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            } else {
                                val value = JSONObject()
                                value.put("value", fieldValue)
                                condition.put("value", value)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            }
                        }
                    }
                }
            }
        }
        when {
            // Success: the JSON is stored and sent, and SELECTED fields become APPLIED.
            allFieldsValid -> {
                mainObject.put("conditions", conditionObject)
                filterStringState.value = mainObject.toString()
                Log.e("filterState", "--- conditionsJson  $mainObject")
                // Update selected filters to applied after successful filter application
                val updatedFields = fields.fields.map { field ->
                    if (field.fieldActionState == FilterFieldActionState.SELECTED) {
                        copyFieldWithActionState(field, FilterFieldActionState.APPLIED)
                    } else {
                        field
                    }
                }

                _isFilterApplied.value = true
                _isFilterOn.value = false
                _enableClearFilter.value = true
                // Counts every field in this apply, including ones that were already APPLIED.
                _filtersAppliedCount.value = selectedFields.size
                // The stored fields are the copies from before the APPLIED change, still SELECTED
                // or APPLIED; restoreFields marks them APPLIED when it uses them.
                previousFilterIds = selectedFields.toMutableList()
                // Apply is disabled until the next change.
                setFieldsState(
                    index,
                    FilterFieldState.Data(
                        FieldWrapperMeta(
                            enableApplyButton = false,
                            fields = updatedFields
                        )
                    )
                )

                // After an earlier failed apply, every field has its error text cleared and the
                // list is written a second time.
                if (_filterValidationErrorOccurred.value) {
                    val updatedFieldsList = updatedFields.map { field ->
                        copyFieldWithError(field, "")
                    }
                    setFieldsState(
                        index,
                        FilterFieldState.Data(
                            FieldWrapperMeta(
                                enableApplyButton = false,
                                fields = updatedFieldsList
                            )
                        )
                    )
                    _filterValidationErrorOccurred.value = false
                }
                // Notify the host application about the filter being applied
                onFilterApplied?.invoke(mainObject.toString())
            }

            else -> {
                // Failure: only fields that failed get their own error text; the others are kept
                // as they are.
                val updatedFields = fields.fields.map { field ->
                    if (fieldErrors.containsKey(field.id)) {
                        copyFieldWithError(field, fieldErrors[field.id]!!)
                    } else {
                        field
                    }
                }
                _filterValidationErrorOccurred.value = true
                setFieldsState(
                    index,
                    FilterFieldState.Data(
                        FieldWrapperMeta(enableApplyButton = true, fields = updatedFields)
                    )
                )
                previousFilterIds = selectedFields.toMutableList()
            }
        }
        // Logs the JSON at error level on both outcomes; after a failure it holds only
        // condition_text.
        Log.e("`conditionsJson`", "--conditionsJson--***${mainObject}")
    }

    /**
     * Selects the first comparator and deselects the rest. Example: three comparators with the
     * third selected come back with the first selected; an empty list stays empty.
     */
    private fun resetComparatorToDefault(comparators: List<ComparatorMeta>): List<ComparatorMeta> {
        return comparators.mapIndexed { index, comparatorMeta ->
            comparatorMeta.copy(isSelected = index == 0)
        }
    }

}
