package com.zoho.iot.filter

import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField

import records.FilterSelectionValueState

/**
 * Holds no state of its own. Each update builds a new FieldMeta through copy and never changes the
 * field it is given.
 */
internal class FilterStateManager {

    /**
     * Applies one check or uncheck of selectedVal to an allowed-values field. Values are matched
     * on allowedValue.secondary, so every entry that shares that key is updated together.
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
                // With an empty search list, the original searchingValues object is passed through
                // unchanged rather than replaced with a new empty list.
                val shouldInvalidSearch = searchingValues.isEmpty()
                val updatedSearchValues = mutableListOf<SelectableAllowedValue>()
                if (!shouldInvalidSearch) {
                    searchingValues.forEach {
                        var isSelectedInserted = it
                        if (isSelectedInserted.allowedValue.secondary == selectedVal.allowedValue.secondary) {
                            // Unchecking clears both isSelected and isChecked. Checking sets only
                            // isChecked and leaves isSelected as it was.
                            isSelectedInserted = if (!isChecked) {
                                it.copy(isSelected = false, isChecked = false)
                            } else {
                                it.copy(isChecked = true)
                            }
                        }
                        updatedSearchValues.add(isSelectedInserted)
                    }
                }

                allowedValues.forEach {
                    var isSelectedInserted = it
                    if (aField.isSingleSelect) {
                        if (it.allowedValue.secondary == selectedVal.allowedValue.secondary) {
                            if (!isChecked) {
                                isSelectedInserted =
                                    it.copy(isSelected = false, isChecked = false)
                            } else {
                                isSelectedInserted =
                                    it.copy(isChecked = true)
                            }
                        } else {
                            // Outside search, single select leaves only the matching value
                            // checked. Every other value loses isChecked but keeps isSelected.
                            if (!isSearchField) {
                                isSelectedInserted =
                                    it.copy(isChecked = false)
                            } else {
                                if (!isChecked) {
                                    isSelectedInserted =
                                        it.copy(isSelected = false, isChecked = false)
                                } else {
                                    isSelectedInserted =
                                        it.copy(isChecked = true)
                                }
                            }
                        }
                    } else {
                        if (it.allowedValue.secondary == selectedVal.allowedValue.secondary) {
                            if (!isChecked) {
                                isSelectedInserted =
                                    it.copy(isSelected = false, isChecked = false)
                            } else {
                                isSelectedInserted =
                                    it.copy(isChecked = true)
                            }
                        }
                    }
                    updatedValue.add(isSelectedInserted)
                }

                // This is true only when some value is still selected and the search list is
                // non-empty. No search results means false.
                val shouldSelectionInvalid =
                    updatedValue.any { it.isSelected } && updatedSearchValues.isNotEmpty()

                val searchingUpdatedValues =
                    if (shouldInvalidSearch) aField.searchingValues else ListFieldValueState.AllowedValueList(
                        updatedSearchValues
                    )
                // The search text is cleared after every toggle.
                aField.copy(
                    searchText = "",
                    fieldValue = ListFieldValueState.AllowedValueList(updatedValue),
                    searchingValues = searchingUpdatedValues,
                    fieldValueState = if (isChecked) FilterSelectionValueState.DATA else {
                        if (updatedValue.any { it.isSelected }) {
                            FilterSelectionValueState.DATA
                        } else FilterSelectionValueState.EMPTY
                    },
                    hasAtLeastOneSelection = shouldSelectionInvalid,
                    isValueExpanded = if (isChecked) aField.isValueExpanded else {
                        if (updatedValue.any { it.isChecked }) aField.isValueExpanded
                        else false
                    }
                )
            }
            is TimeZoneField.DateSelectionFieldMeta -> throw NotImplementedError()
            is DynamicAllowedValueList -> {
                // Any state other than Data is read as an empty list. Because the result is always
                // wrapped in Data, a non-Data state becomes Data holding an empty list.
                val fieldValue = aField.fieldValue as? FieldValueResponseState.Data
                val allowedValue = fieldValue?.value?.allowedValues ?: arrayListOf()
                val searchValue = aField.searchingValues as? FieldValueResponseState.Data
                val allowedSearchValue = searchValue?.value?.allowedValues ?: listOf()
                val updatedSearchValues =
                    updateDynamicSearchSelectionValues(
                        allowedSearchValue,
                        selectedVal,
                        isChecked,
                        aField.isValueSearchOn
                    )
                // The search results are updated first and then passed in, so the main list can be
                // reconciled against them.
                val updatedValue = updateDynamicSelectionValues(
                    allowedValue,
                    updatedSearchValues,
                    selectedVal,
                    isChecked
                )

                // Non-empty search results alone make this true. Otherwise it needs a checked or
                // selected value while value search is on.
                val shouldSelectionInvalid =
                    if (updatedSearchValues.isNotEmpty()) {
                        true
                    } else {
                        updatedValue.any { it.isChecked || it.isSelected } && aField.isValueSearchOn
                    }

                val searchedValues =
                    FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(updatedSearchValues.toMutableList()))
                aField.copy(
                    fieldValue = FieldValueResponseState.Data(
                        ListFieldValueState.AllowedValueList(
                            updatedValue.toMutableList()
                        )
                    ),
                    searchingValues = searchedValues,
                    fieldValueState = if (isChecked) FilterSelectionValueState.DATA else {
                        // Unlike the allowed-values branch, this decides DATA from isChecked.
                        if (updatedValue.any { it.isChecked }) {
                            FilterSelectionValueState.DATA
                        } else FilterSelectionValueState.EMPTY
                    },
                    hasAtLeastOneSelection = shouldSelectionInvalid,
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
     * Applies one check or uncheck of selectedVal to a pick-list field, matching picks by id.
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
                val picksField = aField
                val pickList = picksField.fieldValue.picks
                val updatedValue = mutableListOf<SelectablePicker>()

                val searchValues = picksField.searchingValues.picks
                // When the toggle does not come from the search field but value search is on, the
                // search list is always rebuilt. An empty list is then replaced by a new empty
                // SimplePickList instead of being kept.
                val shouldInvalidSearch = if (isSearchField) {
                    searchValues.isEmpty()
                } else {
                    if (aField.isValueSearchOn) {
                        false
                    } else searchValues.isEmpty()
                }
                val updatedSearchValues = mutableListOf<SelectablePicker>()
                if (!shouldInvalidSearch) {
                    searchValues.forEach {
                        var isSelectedInserted = it
                        if (isSelectedInserted.id == selectedVal.id) {
                            // Outside the search field, only isChecked follows the toggle in the
                            // search list. isSelected survives an uncheck there.
                            isSelectedInserted = if (isSearchField) {
                                if (!isChecked) {
                                    it.copy(isSelected = false, isChecked = false)
                                } else {
                                    it.copy(isChecked = isChecked)
                                }
                            } else it.copy(isChecked = isChecked)
                        }
                        updatedSearchValues.add(isSelectedInserted)
                    }
                }

                pickList.forEach {
                    var insertedValue = it
                    if (it.id == selectedVal.id) {
                        insertedValue = if (!isChecked) {
                            it.copy(isSelected = false, isChecked = false)
                        } else it.copy(isChecked = true)
                    }
                    updatedValue.add(insertedValue)
                }
                // shouldInvalidSelection is true once no pick is checked. hasAtLeastOneSelection
                // then needs at least one checked pick and a non-empty search list.
                val shouldInvalidSelection = !updatedValue.any { it.isChecked }
                val shouldMakeValid =
                    !shouldInvalidSelection && updatedSearchValues.isNotEmpty()

                val searchingUpdatedValues =
                    if (shouldInvalidSearch) picksField.searchingValues else ListFieldValueState.SimplePickList(
                        updatedSearchValues
                    )
                aField.copy(
                    searchText = "",
                    fieldValue = ListFieldValueState.SimplePickList(updatedValue),
                    searchingValues = searchingUpdatedValues,
                    fieldValueState = if (isChecked) FilterSelectionValueState.DATA else {
                        if (updatedValue.any { it.isChecked }) FilterSelectionValueState.DATA
                        else FilterSelectionValueState.EMPTY
                    },
                    hasAtLeastOneSelection = shouldMakeValid,
                    isValueExpanded = if (isChecked) aField.isValueExpanded else {
                        // Unchecking collapses the section only when it removes the last checked
                        // pick. For example, with a and b checked, unchecking a keeps it open.
                        if (shouldInvalidSelection) false else {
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


}
