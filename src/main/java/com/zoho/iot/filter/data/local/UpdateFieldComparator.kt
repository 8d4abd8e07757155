/*
 * A pure update of one field's operator choice in an immutable field list. It returns a new list
 * in which only the field with the matching id is copied, with its operator flags and value enable
 * state recomputed. A date field also clears its picked value when the change crosses between the
 * between-operator and a single-date operator.
 */
package com.zoho.iot.filter.data.local

import com.zoho.iot.filter.FilterStateManager
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TextValueState
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.OperattorKey
import records.filter.FieldValueEnableState

/**
 * Selects, on the field with [fieldId], the operator whose key (the pair's second) is [comparator]
 * and deselects the others. An operator that takes no value (a key of the default-value map, such
 * as today) disables the value area; any other enables it.
 */
fun updateFieldComparator(fields: List<FieldMeta>, fieldId: String, comparator: String): List<FieldMeta> =
    fields.map { field ->
        if (field.id != fieldId) return@map field
        // Operators are matched on the pair's second element. Only the operators whose key equals
        // comparator end up selected, so an unknown key leaves none selected.
        val comparators = field.comparator.map { it.copy(isSelected = it.comparator.second == comparator) }
        // Only the map's keys are checked here, never its values.
        val enableState = if (FilterStateManager.getDefaultValueComparatorMap().containsKey(comparator))
            FieldValueEnableState.DISABLE else FieldValueEnableState.ENABLE
        // Each subtype needs its own branch because copy is generated for each data class, not on
        // FieldMeta itself.
        when (field) {
            is AllowedValuesFieldType -> field.copy(comparator = comparators, valueEnableState = enableState)
            is PickListField -> field.copy(comparator = comparators, valueEnableState = enableState)
            is DynamicAllowedValueList -> field.copy(comparator = comparators, valueEnableState = enableState)
            is DynamicPickList -> field.copy(comparator = comparators, valueEnableState = enableState)
            is TextTypeFieldMeta -> field.copy(comparator = comparators, valueEnableState = enableState)
            is MultiTextTypeFieldMeta -> field.copy(comparator = comparators, valueEnableState = enableState)
            // A date range holds millis and a single date yyyy-MM-ddTHH:mm, so a switch between the
            // two drops the picked value.
            is TimeZoneField.DateSelectionFieldMeta ->
                if (isBetween(field.comparator.firstOrNull { it.isSelected }?.comparator?.second) == isBetween(comparator))
                    // The old operator is read from the unchanged field.comparator. Going from
                    // between to between keeps the value. Going from between to a single-date key
                    // resets fieldValue, endDate, both millis and the display text. If no operator
                    // was selected before, the old side counts as not between, so choosing between
                    // clears the value.
                    field.copy(comparator = comparators, valueEnableState = enableState)
                else field.copy(comparator = comparators, valueEnableState = enableState, fieldValue = TextValueState.SimpleTextValue(""),
                    endDate = TextValueState.SimpleTextValue(""), timeMilli = 0L, endTimeMilli = 0L, formatedDisplayValue = "")
            is TimeZoneField.TimeSelectionFieldMeta -> field.copy(comparator = comparators, valueEnableState = enableState)
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> field.copy(comparator = comparators, valueEnableState = enableState)
        }
    }

/**
 * Only the exact betweenText key counts as between. null, meaning no operator is selected, does
 * not.
 */
private fun isBetween(comparator: String?) = comparator == OperattorKey.betweenText
