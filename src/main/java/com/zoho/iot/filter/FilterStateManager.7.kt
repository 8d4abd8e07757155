package com.zoho.iot.filter

import com.zoho.iot.filter.data.local.updateFieldComparator
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every edit here goes to the field list from getFieldsState and, while _isFilterSearchOn is true,
 * also to the list from getSearchFieldsState. This keeps the two copies of a field in the same
 * state.
 */
class FilterStateManager {

    private val _isFilterSearchOn = MutableStateFlow(false)
    private val _enableFilterApplyButton = MutableStateFlow(false)

    fun dynamicAllowedValueSearch(fieldId: String, searchText: String, index: Int = -1) {
        val fieldsState = getFieldsState(index)
        // Precondition: the fields state must already be Data. Any other state makes this cast
        // throw.
        val fields = (fieldsState as FilterFieldState.Data).fields.fields
        // An unknown fieldId yields null, which falls to the else branch and returns without a
        // change.
        val field = fields.firstOrNull { it.id == fieldId }
        when (field) {
            is DynamicAllowedValueList -> {
                // Fall back to local filtering when the UI type can't be searched through the API
                if (supportsApiLookupSearch(field.uiType).not()) {
                    allowedValueSearch(fieldId, searchText, index)
                } else {
                    // Whitespace-only text counts as no search here, unlike pickListSearch, which
                    // only treats the empty string as off.
                    val isSearchActive = searchText.isBlank().not()
                    updateDynamicFieldSearchState(fieldId, isSearchActive, index)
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

    fun pickListSearch(fieldId: String, searchText: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields
        val isFilterSearchOn = _isFilterSearchOn.value
        // Only the empty string turns the search off, so text such as " " still filters the pick
        // list.
        if (searchText.isNotEmpty()) {
            // The search copy is touched only while filter search is on. Otherwise only the main
            // list changes.
            if (isFilterSearchOn) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val updatedSearchFields = searchFieldsState.fields.fields.map { meta ->
                    if (meta.id == fieldId && meta is PickListField) {
                        processAllowedValueSearch(meta, searchText)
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
                    processAllowedValueSearch(meta, searchText)
                } else {
                    meta
                }
            }

            // This path writes the wrapper with isExpandable false. The other methods rebuild it
            // with true.
            val isExpandable = false
            setFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(isExpandable, updatedFields))
            )
        } else {
            if (isFilterSearchOn) {
                val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
                val updatedSearchFields = searchFieldsState.fields.fields.map { meta ->
                    if (meta.id == fieldId && meta is PickListField) {
                        processAllowedValueSearchOff(meta)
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
                    processAllowedValueSearchOff(meta)
                } else {
                    meta
                }
            }
            val isExpandable = false
            setFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(isExpandable, updatedFields))
            )
        }
    }

    fun updateFieldComparator(fieldId: String, comparator: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields
        if (_isFilterSearchOn.value) {
            val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            // This calls the imported list-based updateFieldComparator, not this member. The first
            // argument is a list, so the member's (String, String, Int) signature does not apply.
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

        val updatedFilterFields = updateFieldComparator(fields, fieldId, comparator)
        // The state is read again instead of reusing fieldsState. A non-Data state passes through
        // unchanged instead of being overwritten.
        val updatedFieldsState = when (val currentState = getFieldsState(index)) {
            is FilterFieldState.Data -> currentState.copy(
                fields = currentState.fields.copy(fields = updatedFilterFields)
            )
            is FilterFieldState.Error, FilterFieldState.Idle, FilterFieldState.Loading -> currentState
        }
        setFieldsState(index, updatedFieldsState)

    }

    fun expandFieldValue(fieldId: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields

        // Search list first, then the main list. Each list toggles its own copy, so the two only
        // stay in step if they agreed before.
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
        // Expanding or collapsing any field enables the apply button. Nothing in this class sets
        // it back to false.
        _enableFilterApplyButton.value = true
        setFieldsState(
            index,
            FilterFieldState.Data(FieldWrapperMeta(true, updatedFields))
        )
    }

    fun fieldValueSearchOff(fieldId: String, index: Int = -1) {
        val fieldsState = getFieldsState(index) as FilterFieldState.Data
        val fields = fieldsState.fields.fields
        // The flag is read once, before the main list is written. The search copy then follows the
        // same decision, even though here the main list is updated first.
        val isSearchOn = _isFilterSearchOn.value
        val updatedFields = fields.map { meta ->
            if (meta.id == fieldId) {
                // Collapsing a static field drops its loaded values: allowed values become an
                // empty list and pick lists become an empty SimplePickList.
                when (meta) {
                    is AllowedValuesFieldType -> {
                        meta.copy(
                            valueListData = ListFieldValueState.AllowedValueList(
                                items = emptyList()
                            ),
                            isValueExpanded = false
                        )
                    }
                    is TimeZoneField.DateSelectionFieldMeta -> TODO()
                    is DynamicAllowedValueList -> {
                        // Dynamic fields keep their values and only have the load state reset to
                        // Idle.
                        meta.copy(
                            isItemLoaded = FieldValueResponseState.Idle,
                            isValueExpanded = false
                        )
                    }
                    is DynamicPickList -> {
                        meta.copy(
                            isItemLoaded = FieldValueResponseState.Idle,
                            isValueExpanded = false
                        )
                    }
                    is PickListField -> {
                        meta.copy(
                            valueListData = ListFieldValueState.SimplePickList(
                                mutableListOf()
                            ),
                            isValueExpanded = false
                        )
                    }
                    is TextTypeFieldMeta -> TODO()
                    is TimeZoneField.TimeSelectionFieldMeta -> TODO()
                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()
                    is MultiTextTypeFieldMeta -> TODO()
                }
            } else {
                meta
            }
        }
        setFieldsState(
            index,
            FilterFieldState.Data(FieldWrapperMeta(true, updatedFields))
        )

        // Same reset as above, applied to the search copy so a collapsed field does not stay
        // expanded there.
        if (isSearchOn) {
            val searchFieldsState = getSearchFieldsState(index) as FilterFieldState.Data
            val updatedSearchFields = searchFieldsState.fields.fields.map { meta ->
                if (meta.id == fieldId) {
                    when (meta) {
                        is AllowedValuesFieldType -> {
                            meta.copy(
                                valueListData = ListFieldValueState.AllowedValueList(
                                    items = emptyList()
                                ),
                                isValueExpanded = false
                            )
                        }
                        is TimeZoneField.DateSelectionFieldMeta -> TODO()
                        is DynamicAllowedValueList -> {
                            meta.copy(
                                isItemLoaded = FieldValueResponseState.Idle,
                                isValueExpanded = false
                            )
                        }
                        is DynamicPickList -> {
                            meta.copy(
                                isItemLoaded = FieldValueResponseState.Idle,
                                isValueExpanded = false
                            )
                        }
                        is PickListField -> {
                            meta.copy(
                                valueListData = ListFieldValueState.SimplePickList(
                                    mutableListOf()
                                ),
                                isValueExpanded = false
                            )
                        }
                        is TextTypeFieldMeta -> TODO()
                        is TimeZoneField.TimeSelectionFieldMeta -> TODO()
                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()
                        is MultiTextTypeFieldMeta -> TODO()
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

}
