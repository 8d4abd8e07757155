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

/**
 * Every helper here returns a new field built with copy() and leaves the passed-in field as it
 * was, so callers must store the returned value.
 */
class FilterStateManager {
    /**
     * Narrows a field's values to those containing searchText, ignoring case, and marks the field
     * as being in search mode. The returned field holds only the matches, so the full list has to
     * be kept elsewhere to undo the search. An empty searchText matches every value, and a search
     * with no hits leaves an empty list. For example, "on" keeps "Online" and "ON" but drops
     * "Off".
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
                // The filtered values are wrapped back in FieldValueResponseState.Data so the
                // field keeps the same response-state shape it had.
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
                // Plain pick lists match on display_value rather than an allowed-value label.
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

            is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()
            is MultiTextTypeFieldMeta -> TODO()
            is TextTypeFieldMeta -> return aField
            is TimeZoneField.TimeSelectionFieldMeta -> return aField

        }
    }

    /**
     * Only clears the search-mode flag. Values removed by an earlier search are not put back here.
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
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()
            is MultiTextTypeFieldMeta -> TODO()

        }
    }

    /**
     * Flips the expanded state for any field type. Calling it twice returns the original state.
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

    /**
     * Selecting a field clears its error text and keeps its expansion. Unselecting keeps any error
     * text and collapses the field. Text and multi-text fields are the exception: they come back
     * expanded either way.
     */
    private fun copyFieldWithSelection(aField: FieldMeta, selected: Boolean): FieldMeta {
        // Both fieldAction and selected are set from the same flag, so the two never disagree
        // after this call.
        val fieldAction = if (selected) FilterFieldActionState.SELECTED else FilterFieldActionState.UN_SELECTED
        when (aField) {
            is AllowedValuesFieldType -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is TimeZoneField.DateSelectionFieldMeta -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is DynamicAllowedValueList -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is DynamicPickList -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is PickListField -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is TextTypeFieldMeta -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = true
            )

            is TimeZoneField.TimeSelectionFieldMeta -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is TimeZoneField.DateAndTimeSelectionFieldMeta -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = if (selected) aField.isValueExpanded else false
            )

            is MultiTextTypeFieldMeta -> return aField.copy(
                fieldAction = fieldAction,
                selected = selected,
                errorText = if (selected) "" else aField.errorText,
                isValueExpanded = true
            )

        }
    }

    /**
     * actionState may be null, which clears the field's action. Nothing else on the field changes.
     */
    private fun copyFieldWithActionState(aField: FieldMeta, actionState: FilterFieldActionState?): FieldMeta {
        return when (aField) {
            is AllowedValuesFieldType -> aField.copy(fieldAction = actionState)
            is TimeZoneField.DateSelectionFieldMeta -> aField.copy(fieldAction = actionState)
            is DynamicAllowedValueList -> aField.copy(fieldAction = actionState)
            is DynamicPickList -> aField.copy(fieldAction = actionState)
            is PickListField -> aField.copy(fieldAction = actionState)
            is TextTypeFieldMeta -> aField.copy(fieldAction = actionState)
            is TimeZoneField.TimeSelectionFieldMeta -> aField.copy(fieldAction = actionState)
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> aField.copy(fieldAction = actionState)
            is MultiTextTypeFieldMeta -> aField.copy(fieldAction = actionState)
        }
    }

    /**
     * Replaces any earlier error text rather than appending to it. Selection and expansion stay as
     * they were.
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

}
