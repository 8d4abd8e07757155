package com.zoho.iot.filter

import androidx.compose.runtime.mutableStateOf
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.FieldValueState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TextValueState
import com.zoho.iot.models.records.TimeZoneField
import kotlinx.coroutines.flow.MutableStateFlow
import records.filter.FieldValueEnableState

/**
 * Holds the filter screen's state per index: the editable field list, a parallel search copy, and
 * flags such as applied count and whether the clear and apply buttons are enabled.
 */
class FilterStateManager {
    private val _isFilterApplied: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val _isFilterOn = MutableStateFlow(false)
    private val _isFilterSearchOn = MutableStateFlow(false)
    private val _filtersAppliedCount = MutableStateFlow(0)

    private val _enableClearFilter = MutableStateFlow(false)

    private val _enableFilterApplyButton = MutableStateFlow(false)

    private val filterStringState = mutableStateOf("")

    /**
     * Runs only after a full clear (null fieldIds), never after a partial one.
     */
    private var onFilterCleared: (() -> Unit)? = null

    /**
     * Does nothing unless the state at index is Data. Passing a list of ids resets only those
     * fields and re-applies the filter. Passing null resets every field and all global filter
     * flags.
     */
    fun clearFilters(index: Int, fieldIds: List<String>?) {
        (getFieldsState(index) as? FilterFieldState.Data)?.also { state ->
            val cleared = state.fields.fields.map { field ->
                // Only the listed fields are reset; a null list resets every field.
                if (!(fieldIds != null && !fieldIds.contains(field.id))) {
                    // The comparator is reset for every kind of field, so later matching starts
                    // from the default operator.
                    val clearedComparator = resetComparatorToDefault(field.comparator)
                    val clearedMeta = when (field) {
                        is AllowedValuesFieldType -> {
                            // Clearing isInitiallySelected as well as selected keeps a cleared
                            // value from being treated as pre-selected when the list is shown
                            // again.
                            val updatedAllowedValue = field.fieldValue.allowedValues.map {
                                it.copy(
                                    selected = false,
                                    isInitiallySelected = false
                                )
                            }
                            val clearedValue = ListFieldValueState.AllowedValueList(
                                updatedAllowedValue
                            )
                            // fieldValue and searchValue get the same cleared list, so a filtered
                            // search view cannot keep stale selections.
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                enableState = FieldValueEnableState.ENABLE,
                                fieldValue = clearedValue,
                                searchValue = clearedValue,
                                filterFieldState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is PickListField -> {
                            val updatedPicklistValue = field.fieldValue.picks.map {
                                it.copy(
                                    selected = false,
                                    isInitiallySelected = false
                                )
                            }
                            val clearedPicks = ListFieldValueState.SimplePickList(
                                updatedPicklistValue
                            )
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                enableState = FieldValueEnableState.ENABLE,
                                fieldValue = clearedPicks,
                                searchValue = clearedPicks,
                                filterFieldState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is TextTypeFieldMeta -> {
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                enableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                                filterFieldState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is TimeZoneField.DateSelectionFieldMeta -> {
                            // The millis are zeroed together with the text so the date text and
                            // timestamps stay in step, and any validation error is dropped.
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                fromDate = TextValueState.SimpleTextValue(""),
                                enableState = FieldValueEnableState.ENABLE,
                                searchFromDate = TextValueState.SimpleTextValue(""),
                                fromDateInMillis = 0L,
                                toDateInMillis = 0L,
                                filterFieldState = FilterFieldActionState.UN_SELECTED,
                                validationError = ""
                            )
                        }

                        is TimeZoneField.TimeSelectionFieldMeta -> {
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                enableState = FieldValueEnableState.ENABLE,
                                fromTime = TextValueState.SimpleTextValue(""),
                                searchTimeFrom = TextValueState.SimpleTextValue(""),
                                hour = 0,
                                minute = 0,
                                filterFieldState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                enableState = FieldValueEnableState.ENABLE,
                                fromDate = TextValueState.SimpleTextValue(""),
                                searchFromDate = TextValueState.SimpleTextValue(""),
                                fromTime = "",
                                toTime = "",
                                hour = 0,
                                minute = 0,
                                filterFieldState = FilterFieldActionState.UN_SELECTED,
                                validationError = ""
                            )
                        }

                        is MultiTextTypeFieldMeta -> {
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                enableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                                filterFieldState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is DynamicAllowedValueList -> {
                            // Dynamic lists go back to Idle instead of having their items
                            // deselected, so their values are loaded again on next use.
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                listState = FieldValueResponseState.Idle,
                                searchListState = FieldValueResponseState.Idle,
                                enableState = FieldValueEnableState.ENABLE,
                                filterFieldState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                        is DynamicPickList -> {
                            field.copy(
                                showErrorOnFieldValue = false,
                                comparator = clearedComparator,
                                listState = FieldValueResponseState.Idle,
                                searchListState = FieldValueResponseState.Idle,
                                enableState = FieldValueEnableState.ENABLE,
                                filterFieldState = FilterFieldActionState.UN_SELECTED
                            )
                        }

                    }
                    clearedMeta
                } else field

            }

            // The apply button starts disabled because nothing is left to apply after a clear.
            val finalState = FilterFieldState.Data(
                FieldWrapperMeta(
                    enableApplyButton = false,
                    fields = cleared
                )
            )

            // The main state and the search state get the same cleared list, so switching into or
            // out of search shows the same result.
            setFieldsState(index, finalState)
            setSearchFieldsState(index, finalState)

            // A partial clear re-applies the remaining filters and returns early, so the applied
            // count, flags, filter string and callback are left to applyFilter.
            if (fieldIds != null) {
                applyFilter(index)
                return
            }

            // After a full clear, every global flag is back at its initial value and the filter
            // string is empty.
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
     * The state at index must be Data, or the cast throws ClassCastException. Only the field with
     * fieldId is changed.
     */
    fun clearFieldValue(
        fieldId: String,
        index: Int = -1,
    ) {
        val data = (getFieldsState(index)) as FilterFieldState.Data
        val clearedFields = clearFieldValueIn(data.fields.fields, fieldId)
        // The search copy is kept in step only while search is on. Otherwise it is left as it is.
        if (_isFilterSearchOn.value) {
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
        // The apply-button flag is carried over from the current state, so clearing one value does
        // not enable or disable the button by itself.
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
}
