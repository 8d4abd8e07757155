package com.zoho.iot.filter

import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.SelectableAllowedValue
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Applies filter edits to the fields state and, while search is on, to the search fields state for
 * the same index. It also drives the Apply and Clear enable flags. Index -1 is the default for
 * every method.
 */
class FilterStateManager {

    // Filter enable states
    private val _isFilterSearchOn = MutableStateFlow(false)

    private val _enableClearFilter = MutableStateFlow(false)

    private val _enableFilterApplyButton = MutableStateFlow(false)

    fun updateFieldSelection(selected: Boolean, fieldId: String, index: Int = -1) {
        val fieldsState = getFieldsState(index)
        var searchFieldsState: FilterFieldState.Data? = null
        if (_isFilterSearchOn.value) {
            // Hard cast here, while the main state below uses a safe cast.
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map { aField ->
                if (fieldId == aField.id) {
                    copyFieldWithSelection(aField, selected)
                } else aField
            }
            // The search copy is always written with true and gets the same per-field change as
            // the main list, so both views agree.
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        // A non-Data main state is tolerated: the list stays empty and Clear is disabled.
        val mainData = fieldsState as? FilterFieldState.Data
        val list: ArrayList<FieldMeta> = ArrayList()
        mainData?.fields?.fields?.forEach { aField ->
            list.add(if (fieldId == aField.id) {
                copyFieldWithSelection(aField, selected)
            } else aField)
        }
        // True if any field, after this change, is SELECTED or APPLIED. E.g. for fields [APPLIED,
        // SELECTED then deselected, none] it stays true, so removing one selection keeps Clear
        // enabled while another filter is applied.
        var isEnabled = false
        if (list.isNotEmpty()) {
            list.forEach { aField ->
                if (aField.fieldActionState == FilterFieldActionState.SELECTED || aField.fieldActionState == FilterFieldActionState.APPLIED) {
                    isEnabled = true
                    return@forEach
                }
            }
        }
        // Use appropriate enable flag based on index
        if (index != -1) {
            // Indexed states take their Apply flag from updateEnableFilterApplyForMap instead of
            // this list. The Clear flag below is still set from this list.
            updateEnableFilterApplyForMap()
        } else{
            _enableFilterApplyButton.value = isEnabled
        }
        _enableClearFilter.value = isEnabled
        // A new selection always marks the wrapper true. A deselection leaves it true only while
        // some field is still SELECTED or APPLIED.
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(if (!selected) isEnabled else true, list)))
    }


    fun updateCheckedPickListValues(fieldMeta: FieldMeta, index: Int = -1) {
        // Hard cast: a non-Data main state throws ClassCastException here, unlike
        // updateFieldSelection.
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        var searchFieldsState: FilterFieldState.Data? = null
        val list: List<FieldMeta> = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val searchList = searchFieldsState.fields.fields.map {aField ->
                if (aField.id == fieldMeta.id) {
                    processCheckedPickListField(aField)
                } else aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        val mainList = list.map { aField ->
            if (aField.id == fieldMeta.id) {
                processCheckedPickListField(aField)
            } else aField
        }
        // Picklist, allowed-value, dynamic and text edits enable Apply and Clear unconditionally,
        // even on uncheck or when no field id matches.
        _enableFilterApplyButton.value = true
        _enableClearFilter.value = true
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, mainList)))
    }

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
                    // The last argument is true for the search copy and false for the main list.
                    // The dynamic variant below passes no such flag and treats both lists alike.
                    processUpdateSelectedAllowedValue(aField, isChecked, selectedVal,true)
                } else aField
            }
            setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
        }
        val mainList = list.map { aField ->
            if (aField.id == fieldId) {
                processUpdateSelectedAllowedValue(aField, isChecked, selectedVal, false)
            } else aField
        }
        _enableFilterApplyButton.value = true
        _enableClearFilter.value = true
        setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, mainList)))
    }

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
                    // Labelled returns make the map result explicit. This behaves the same as the
                    // plain if/else used for the main list.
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
     * Narrows or restores one field's allowed values without touching the Apply and Clear flags.
     * The main wrapper is written with false here, while the search wrapper stays true.
     */
    fun allowedValueSearch(fieldId: String, searchText: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val mainList = fieldsState.fields.fields
        // Empty text turns the field's value search off instead of filtering by an empty string.
        if (searchText.length > 0) {
            if (_isFilterSearchOn.value) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val searchList = searchFieldsState.fields.fields.map { aField ->
                    if (aField.id == fieldId) {
                        processAllowedValueSearch(aField, searchText)
                    } else aField
                }
                setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
            }
            val mainListSearch = mainList.map { aField ->
                if (aField.id == fieldId) {
                    processAllowedValueSearch(aField, searchText)
                } else aField
            }
            setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(false, mainListSearch)))
        } else {
            // The main list is computed before the search state but written after it, so both
            // branches store the search state first.
            val mainSearchList = mainList.map { aField ->
                if (aField.id == fieldId) {
                    processAllowedValueSearchOff(aField)
                } else aField
            }
            if (_isFilterSearchOn.value) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val searchList = searchFieldsState.fields.fields.map { aField ->
                    if (aField.id == fieldId) {
                        processAllowedValueSearchOff(aField)
                    } else aField
                }
                setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(true, searchList)))
            }
            setFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(false, mainSearchList)))
        }
    }
}
