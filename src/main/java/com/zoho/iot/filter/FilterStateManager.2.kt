package com.zoho.iot.filter

import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the filter sheet state and the logic that changes it.
 */
class FilterStateManager {

    private val _filterFields = MutableStateFlow<FilterFieldState>(FilterFieldState.Idle)
    private val _searchFilterFields = MutableStateFlow<FilterFieldState>(FilterFieldState.Idle)
    private val _isFilterSearchOn = MutableStateFlow(false)
    private val _filterValidationErrorOccurred = MutableStateFlow<Boolean>(false)
    private val allowedValuesFilterKey = mutableMapOf<String, AllowedValueKeyMeta>()

    private fun updateHourMinTimePicker(fieldId: String, hour: Int, min: Int,index: Int) {
        val currentState = getFieldsState(index)
        if (currentState !is FilterFieldState.Data) return

        val updatedFields = currentState.fields.fields.map {
            if (it.id == fieldId) {
                // Only time and date-time fields take hour and minute. Other types with a matching
                // id are left unchanged.
                when (it) {
                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> it.copy(hour = hour, min = min)
                    is TimeZoneField.TimeSelectionFieldMeta -> it.copy(hour = hour, min = min)
                    else -> it
                }
            } else {
                it
            }
        }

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
        _filterFields.value = filterFields
        _searchFilterFields.value = searchFilterFields
        _isFilterSearchOn.value = isFilterSearchOn
        // The map is replaced, not merged, so keys missing from the new map are dropped.
        this.allowedValuesFilterKey.clear()
        this.allowedValuesFilterKey.putAll(allowedValuesFilterKey)
    }

    /**
     * Handle filter search request.
     */
    fun filterSearch(isSearchOn: Boolean, searchText: String, index:Int = -1) {
        if (isSearchOn) {
            // The cast throws unless the fields are loaded as Data, so search must only run after
            // loading.
            val existingFields = getFieldsState(index) as FilterFieldState.Data

            // Each search filters the full field list, not the previous results, so the match can
            // both narrow and widen. Matching is a case-insensitive substring of the label, and
            // empty text matches every field.
            val fields = existingFields.fields.fields.filter { it.label.contains(searchText, ignoreCase = true) }
            setSearchFieldsState(
                index,
                FilterFieldState.Data(
                    fields = existingFields.fields.copy(fields = fields)
                )
            )
        } else {
            // Turning search off restores the search list to all fields.
            setSearchFieldsState(index, getFieldsState(index))
        }
    }

    /**
     * Gathers the selected fields and applies the filter, or marks them with an error
     * when none of them has a value.
     */
    fun applyFilter(index:Int = -1) {
        // Throws unless the fields are loaded as Data.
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

        // The processed fields are stored before validation. The error branch below replaces them
        // with copies that carry the error.
        setFieldsState(index, FilterFieldState.Data(updatedFields))
        val appliedFields = updatedFields.fields.filter {
            it.fieldActionState == FilterFieldActionState.SELECTED || it.fieldActionState == FilterFieldActionState.APPLIED
        }
        // With nothing selected, the filter is applied with an empty selection and no error is
        // raised.
        if (appliedFields.isEmpty()) {
            processApplyFilter(emptyList(), updatedFields, index)
            return
        }

        // Passes as soon as any selected field has a value
        val validationFailed = appliedFields.none {
            hasFieldValue(it)
        }
        if (!validationFailed) {
            processApplyFilter(
                selectedFields = appliedFields,
                fields = updatedFields,
                index = index
            )
        } else {
            // Only selected or applied fields get the error. The rest are kept as they are.
            val errorOccurredUpdatedFields = updatedFields.fields.map {
                if (it.fieldActionState == FilterFieldActionState.SELECTED || it.fieldActionState == FilterFieldActionState.APPLIED) {
                    copyFieldWithError(it, "Please select a value")
                } else {
                    it
                }
            }

            _filterValidationErrorOccurred.value = true

            setFieldsState(
                index = index,
                state = FilterFieldState.Data(
                    FieldWrapperMeta(
                        needToMapToAppliedfilter = true,
                        fields = errorOccurredUpdatedFields
                    )
                )
            )
        }
    }

    private fun hasFieldValue(field: FieldMeta): Boolean {
        // Only the first comparator marked selected is used. With none selected, the key is null
        // and the type-specific check decides.
        val selectedComparator = field.comparator.firstOrNull { it.isSelected }?.comparator

        // A comparator whose key is in defaultValueComparatorMap counts as having a value, so no
        // user input is checked for it.
        return if (defaultValueComparatorMap.containsKey(selectedComparator?.second)) {
            true
        } else {
            when (field) {
                is AllowedValuesFieldType -> {
                    field.fieldValue.allowedValues.any { it.isSelected }
                }

                is DynamicAllowedValueList -> {
                    // A dynamic list counts as filled only once its values have loaded as Data.
                    // While loading or failed, it has no value.
                    field.fieldValue.let { it as? FieldValueResponseState.Data }?.value?.allowedValues?.any { it.isSelected } == true
                }

                is DynamicPickList -> {
                    field.fieldValue.let { it as? FieldValueResponseState.Data }?.value?.allowedValues?.any { it.isSelected } == true
                }

                is PickListField -> {
                    field.fieldValue.picks.any { it.isSelected }
                }

                is TextTypeFieldMeta -> {
                    // Any non-empty text passes, including whitespace only.
                    field.fieldValue.textValue.isNotEmpty()
                }

                is MultiTextTypeFieldMeta -> {
                    field.fieldValue.textValue.isNotEmpty()
                }

                is TimeZoneField.DateSelectionFieldMeta -> {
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

    companion object {
        private val defaultValueComparatorMap = mapOf<String, String>()
    }

}
