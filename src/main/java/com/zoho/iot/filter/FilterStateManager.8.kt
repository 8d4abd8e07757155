package com.zoho.iot.filter

import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import kotlinx.coroutines.flow.MutableStateFlow
import records.FilterSelectionValueState

class FilterStateManager {

    private val _isFilterSearchOn = MutableStateFlow(false)

    fun fetchFilterValue(fieldId: String, url: String, uiType: Int, moduleApiName: String, index: Int) {

        // While search mode is on, the field is updated in the search state as well as the main
        // state, so both lists show the same field state.
        if (_isFilterSearchOn.value) {
            // Precondition: the search state at this index must already be FilterFieldState.Data,
            // or this cast throws a ClassCastException.
            val currentState = getSearchFieldsState(index) as FilterFieldState.Data
            val oldSearchDataList = currentState.fields.fields
            val newSearchDataList = oldSearchDataList.map {
                if (it.id == fieldId) {
                    when (it) {
                        is AllowedValuesFieldType -> TODO()

                        is TimeZoneField.DateSelectionFieldMeta -> TODO()

                        is DynamicAllowedValueList -> {
                            // When this returns true the field instance is kept unchanged.
                            // Otherwise its fieldValue becomes Loading until the fetch below
                            // completes.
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

                        is PickListField -> TODO()

                        is TextTypeFieldMeta -> TODO()

                        is TimeZoneField.TimeSelectionFieldMeta -> TODO()

                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()

                        is MultiTextTypeFieldMeta -> TODO()
                    }
                } else {
                    // Fields whose id does not match pass through as the same instances. If
                    // several fields share fieldId, every one of them is updated.
                    it
                }
            }
            setSearchFieldsState(
                index,
                FilterFieldState.Data(fields = FieldWrapperMeta(true, newSearchDataList))
            )
        }

        // This runs whether or not search is on. The main state at this index must also be
        // FilterFieldState.Data, or the cast throws.
        val currentState = getFieldsState(index) as FilterFieldState.Data
        val oldDataList = currentState.fields.fields
        val newDataList = oldDataList.map {
            if (it.id == fieldId) {
                when (it) {
                    is AllowedValuesFieldType -> TODO()

                    is TimeZoneField.DateSelectionFieldMeta -> TODO()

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

                    is PickListField -> TODO()

                    is TextTypeFieldMeta -> TODO()

                    is TimeZoneField.TimeSelectionFieldMeta -> TODO()

                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()

                    is MultiTextTypeFieldMeta -> TODO()
                }
            } else {
                it
            }
        }
        setFieldsState(index, FilterFieldState.Data(fields = FieldWrapperMeta(true, newDataList)))
        // The fetch starts only after both states have been written, so any Loading marker set
        // above is already in place when it begins.
        fetchFilterValueMeta(fieldId, url, uiType, moduleApiName, index)
    }

    // Rebuilds the field with copied values, cleared search text and, for list fields, a DATA searching state.
    private fun processCheckedPickListField(aField: FieldMeta): FieldMeta {
        return when (aField) {
            is AllowedValuesFieldType -> {
                aField.copy(
                    searchValue = "",
                    isValueExpanded = aField.isValueExpanded,
                    fieldValue = ListFieldValueState.AllowedValueList(aField.fieldValue.allowedValues.map { it.copy(isChecked = it.isChecked) }),
                    searchingValues = ListFieldValueState.AllowedValueList(
                        values = aField.searchingValues.allowedValues.map { it.copy(isChecked = it.isChecked) }),
                    searchingState = FilterSelectionValueState.DATA
                )
            }

            is TimeZoneField.DateSelectionFieldMeta -> {
                aField.copy(
                    searchValue = ""
                )
            }

            is DynamicAllowedValueList -> {
                // A dynamic field whose values are not loaded yet, such as Loading, is returned
                // as-is, and its searchValue is not cleared.
                val fieldValue = aField.fieldValue as? FieldValueResponseState.Data
                if (fieldValue == null) {
                    aField
                } else {
                    val allowedValues = fieldValue.value.allowedValues
                    // mapTo copies each item with the same isChecked, so the new field does not
                    // share item instances with the old one.
                    val processedValues = allowedValues
                        .mapTo(mutableListOf()) { it.copy(isChecked = it.isChecked) }
                    // If searchingValues is not Data, the seed starts as an empty list.
                    val searchingSeed = (aField.searchingValues as? FieldValueResponseState.Data)
                        ?.value
                        ?.allowedValues
                        ?.mapTo(mutableListOf()) { it.copy(isChecked = it.isChecked) }
                        ?: mutableListOf()
                    // Both lists are passed as MutableLists, so this merge may change either list
                    // before they are wrapped below.
                    mergeMissingDynamicSelections(processedValues, searchingSeed)
                    // searchingValues is replaced only when the seed ended up non-empty. Otherwise
                    // the previous searchingValues, whatever its state, is kept.
                    aField.copy(
                        searchValue = "",
                        isValueExpanded = aField.isValueExpanded,
                        fieldValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(processedValues)),
                        searchingValues = if (searchingSeed.isNotEmpty())
                            FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(searchingSeed))
                        else aField.searchingValues,
                        searchingState = FilterSelectionValueState.DATA
                    )
                }
            }

            is DynamicPickList -> {
                // This branch follows the same rules as DynamicAllowedValueList: not-Data values
                // are returned untouched, and the rest are copied, merged and re-wrapped.
                val fieldValue = aField.fieldValue as? FieldValueResponseState.Data
                if (fieldValue == null) {
                    aField
                } else {
                    val allowedValues = fieldValue.value.allowedValues
                    val processedValues = allowedValues
                        .mapTo(mutableListOf()) { it.copy(isChecked = it.isChecked) }
                    val searchingSeed = (aField.searchingValues as? FieldValueResponseState.Data)
                        ?.value
                        ?.allowedValues
                        ?.mapTo(mutableListOf()) { it.copy(isChecked = it.isChecked) }
                        ?: mutableListOf()
                    mergeMissingDynamicSelections(processedValues, searchingSeed)
                    aField.copy(
                        searchValue = "",
                        isValueExpanded = aField.isValueExpanded,
                        fieldValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(processedValues)),
                        searchingValues = if (searchingSeed.isNotEmpty())
                            FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(searchingSeed))
                        else aField.searchingValues,
                        searchingState = FilterSelectionValueState.DATA
                    )
                }
            }

            is PickListField -> {
                // An empty searchingValues pick list is kept as the same object. A non-empty one
                // is rebuilt from copied picks.
                aField.copy(
                    searchValue = "",
                    isValueExpanded = aField.isValueExpanded,
                    fieldValue = ListFieldValueState.SimplePickList(aField.fieldValue.picks.map { it.copy(isChecked = it.isChecked) }),
                    searchingValues = if (aField.searchingValues.picks.isNotEmpty()) ListFieldValueState.SimplePickList(
                        aField.searchingValues.picks.map { it.copy(isChecked = it.isChecked) }) else aField.searchingValues,
                    searchingState = FilterSelectionValueState.DATA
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

}
