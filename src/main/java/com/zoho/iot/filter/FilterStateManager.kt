package com.zoho.iot.filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.data.local.DateAndTimePickerUiState
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.utils.OperattorKey
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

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


        companion object {

            private val betweenText = OperattorKey.betweenText

            /**
             * Maps an operator key to the placeholder value sent for operators that take no user
             * input. The backslash keeps Kotlin from interpolating, so each value is the literal
             * text starting with a dollar sign. Keys can share a value: yesterday and
             * tillYesterday both map to the same token.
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
             * Exposes the read-only map; callers look up an operator key and get null for
             * operators that need an entered value.
             */
            fun getDefaultValueComparatorMap(): Map<String, String> = defaultValueComparatorMap
        }

        /**
         * UI types that support API-based value search when the user types.
         */
        private fun supportsApiLookupSearch(uiType: Int): Boolean {
            // The set of UI type codes is fixed here; a type not listed returns false.
            return uiType in intArrayOf(113, 133, 6, 4, 9, 179, 261, 444)
        }

    /**
     * Both lateinit fields are assigned only by init; any path that reads scope or fetcher before
     * init runs throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var fetcher: FilterFieldValueFetcher
    private var onFilterApplied: ((String) -> Unit)? = null
    private var onFilterCleared: (() -> Unit)? = null

        /**
         * Call once before handling events. Calling again replaces the scope, fetcher and both
         * callbacks, and passing null for a callback removes it.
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

    private val _filterFields = MutableStateFlow<FilterFieldState>(FilterFieldState.Idle)
    val filterFields = _filterFields.asStateFlow()

    private val _searchFilterFields = MutableStateFlow<FilterFieldState>(FilterFieldState.Idle)
    val searchFilterFields = _searchFilterFields.asStateFlow()

    private val _isFilterApplied = MutableStateFlow(false)
    val isFilterApplied = _isFilterApplied.asStateFlow()
    private val _isFilterOn = MutableStateFlow(false)
    val isFilterOn = _isFilterOn.asStateFlow()
    private val _isFilterSearchOn = MutableStateFlow(false)
    val isFilterSearchOn = _isFilterSearchOn.asStateFlow()
    private val _filtersAppliedCount = MutableStateFlow(0)
    val filtersAppliedCount = _filtersAppliedCount.asStateFlow()
    private val _enableClearFilter = MutableStateFlow(false)
    val enableClearFilter = _enableClearFilter.asStateFlow()
    private val _enableFilterApplyButton = MutableStateFlow(false)
    val enableFilterApplyButton = _enableFilterApplyButton.asStateFlow()
    private val _filterValidationErrorOccurred = MutableStateFlow(false)
    val filterValidationErrorOccurred = _filterValidationErrorOccurred.asStateFlow()
    private val _timePickerState = MutableStateFlow<DateAndTimePickerUiState>(DateAndTimePickerUiState.Hidden)
    val timePickerState = _timePickerState.asStateFlow()

    // Field states keyed by index, used when index != -1.
    private val _mapFilterFields = MutableStateFlow<Map<Int, FilterFieldState>>(emptyMap())
    val mapFilterFields = _mapFilterFields.asStateFlow()

    private val _mapSearchFilterFields = MutableStateFlow<Map<Int, FilterFieldState>>(emptyMap())
    val mapSearchFilterFields = _mapSearchFilterFields.asStateFlow()
    val filterStringState: MutableState<String> = mutableStateOf("")
    val allowedValuesFilterKey = mutableMapOf<String, AllowedValueKeyMeta>()
    val fetchFieldValues = mutableMapOf<String, Boolean>()

    // Fields that restorePreviousFields() marks as applied again.
    private var previousFilterIds: List<FieldMeta> = emptyList()

    /**
     * Dispatches the given event to its handler.
     * An index of -1 targets the main field list; any other index targets the per-index maps.
     */
    fun handleEvent(event: FilterEvent, index: Int = -1) {
        when (event) {
            is FilterEvent.OnSelectionField -> {
                updateFieldSelection(event.isSelected, event.fieldId, index)
            }

            is FilterEvent.OnPickerSelection -> {
                // No state change for picker selection.
            }

            is FilterEvent.FetchFilterValue -> {
                fetchFilterValue(event.id, event.url, event.uiType, event.moduleApiName, index)
            }

            is FilterEvent.UpdateSelectedAllowedValues -> {
                updateSelectedAllowedValues(event.isChecked, event.fieldId, event.selectedVal, index)
            }

            is FilterEvent.UpdateSelectedDynamicAllowedValues -> {
                updateSelectedDynamicAllowedValues(event.isChecked, event.fieldId, event.selectedVal, index)
            }

            is FilterEvent.UpdatePickListSelectedValues -> {
                updatePickListSelectedValues(event.isChecked, event.fieldId, event.selectedVal, index)
            }

            is FilterEvent.UpdateTextValue -> {
                updateTextValue(event.fieldId, event.enteredValue, event.isForStartDate, event.formatted, index)
            }

            is FilterEvent.UpdateCheckedPickListValues -> {
                updateCheckedPickListValues(event.fieldId, index)
            }

            is FilterEvent.ClearFieldValue -> {
                clearFieldValue(event.fieldId,index)
            }

            is FilterEvent.AllowedValueSearch -> {
                allowedValueSearch(event.fieldId, event.searchable, index)
            }

            is FilterEvent.PickListSearch -> {
                pickListSearch(event.fieldId, event.searchable, index)
            }

            is FilterEvent.DynamicAllowedValueSearch -> {
                dynamicAllowedValueSearch(event.fieldId, event.searchable, index)
            }

            is FilterEvent.GetFieldComparator -> {
                updateFieldComparator(event.fieldId, event.comparator, index)
            }

            is FilterEvent.ClearFilters -> {
                clearFilters(index, event.fieldIds)
            }

            is FilterEvent.ApplyFilters -> {
                applyFilter(index)
            }

            is FilterEvent.ExpandFieldValue -> {
                expandFieldValue(event.fieldId,index)
            }

            is FilterEvent.FieldValueSearchOff -> {
                fieldValueSearchOff(event.fieldId,index)
            }

            is FilterEvent.FilterSearch -> {
                // Search mode counts as on only while text is present, so clearing the text turns
                // it off even if the event says on. filterSearch still receives the raw isSearchOn
                // flag.
                val filterSearchOn = if (event.searchText.isNotEmpty()) event.isSearchOn else false
                setFilterSearchOn(filterSearchOn)
                filterSearch(event.isSearchOn, event.searchText, index)
            }

            is FilterEvent.FilterOn -> {
                // Search mode is reset before filter mode changes, so toggling the filter never
                // leaves a stale search active.
                setFilterSearchOn(false)
                setFilterOn(event.isFilter)
            }

            is FilterEvent.FilterAppliedCallback -> {
                _isFilterApplied.value = event.filterApplied
            }

            is FilterEvent.ShowCalendarCallback -> {
                _timePickerState.value = DateAndTimePickerUiState.Show(
                    event.fieldId,
                    event.timePickerSelectionState
                )
            }

            is FilterEvent.HideCalendarSheet -> {
                _timePickerState.value = DateAndTimePickerUiState.Hidden
            }

            is FilterEvent.GetHourMinTimePicker -> {
                updateHourMinTimePicker(event.fieldId, event.hour, event.min, index)
            }

            is FilterEvent.UpdatePreviouslyFilterIds -> {
                restorePreviousFields()
            }
        }
    }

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
     * An index with no entry reads as Idle, never null, so callers need no null check.
     */
    private fun getFieldsState(index: Int): FilterFieldState = if (index == -1) _filterFields.value else _mapFilterFields.value[index] ?: FilterFieldState.Idle

    private fun setFieldsState(index: Int, state: FilterFieldState) {
        if (index == -1) _filterFields.value = state else {
            // A new map is built and assigned because StateFlow emits only when the new value is
            // not equal to the old one. Mutating the current map in place and reassigning it would
            // not emit.
            val tempMap = _mapFilterFields.value.toMutableMap(); tempMap[index] = state; _mapFilterFields.value = tempMap
        }
    }

    private fun getSearchFieldsState(index: Int): FilterFieldState = if (index == -1) _searchFilterFields.value else _mapSearchFilterFields.value[index] ?: FilterFieldState.Idle

    private fun setSearchFieldsState(index: Int, state: FilterFieldState) {
        if (index == -1) _searchFilterFields.value = state else {
            val tempMap = _mapSearchFilterFields.value.toMutableMap(); tempMap[index] = state; _mapSearchFilterFields.value = tempMap
        }
    }

    fun setMapFilterFields(index: Int, state: FilterFieldState) {
        // Same copy-and-replace as setFieldsState, so each call emits a new map.
        val tempMap = _mapFilterFields.value.toMutableMap(); tempMap[index] = state; _mapFilterFields.value = tempMap
    }

    fun clearMapFilterFields() {
        _mapFilterFields.value = emptyMap()
        _mapSearchFilterFields.value = emptyMap()
    }

    fun setPreviousFilterIds(fields: List<FieldMeta>) { previousFilterIds = fields }

    /**
     * Does nothing when no previous fields are stored. Otherwise both enable flags are set to true
     * even if no list is in the Data state.
     */
    fun restorePreviousFields() {
        if (previousFilterIds.isEmpty()) return
        val currentState = _filterFields.value
        if (currentState is FilterFieldState.Data) {
            // Only a Data state is rewritten; Idle and other states are left as they are.
            val restoredFields = restoreFields(currentState.fields.fields)
            _filterFields.value = FilterFieldState.Data(FieldWrapperMeta(true, restoredFields))
        }
        // Also restore per-index fields if present
        if (_mapFilterFields.value.isNotEmpty()) {
            val tempMap = _mapFilterFields.value.toMutableMap()
            for ((tabIndex, fieldState) in tempMap) {
                if (fieldState is FilterFieldState.Data) {
                    val restored = restoreFields(fieldState.fields.fields)
                    tempMap[tabIndex] = FilterFieldState.Data(FieldWrapperMeta(true, restored))
                }
            }
            _mapFilterFields.value = tempMap
        }
        _enableClearFilter.value = true
        _enableFilterApplyButton.value = true
    }

    private fun restoreFields(existingFields: List<FieldMeta>): List<FieldMeta> {
        return existingFields.map { field ->
            val previousField = previousFilterIds.find { it.id == field.id }
            if (previousField != null) copyFieldWithActionState(previousField, FilterFieldActionState.APPLIED) else field
        }
    }

    private fun updateEnableFilterApplyForMap() {
        // True if any tab holds any field that is SELECTED or APPLIED. An empty map or all
        // non-Data states give false, which disables the apply button.
        val anySelectedOrApplied = _mapFilterFields.value.values.any { state ->
            state is FilterFieldState.Data && state.fields.fields.any {
                it.fieldActionState == FilterFieldActionState.SELECTED || it.fieldActionState == FilterFieldActionState.APPLIED
            }
        }
        _enableFilterApplyButton.value = anySelectedOrApplied
    }

}
