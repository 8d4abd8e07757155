package com.zoho.iot.filter

import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.FieldValueState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TextValueState
import com.zoho.iot.models.records.TimeZoneField
import kotlin.NoWhenBranchMatchedException
import records.filter.FieldValueEnableState

class FilterStateManager {

    // Returns a copy of the fields in which the field with the given id has its value cleared,
    // its comparators reset to the defaults and its value input enabled again.
    private fun clearFieldValueIn(
        existingField: List<FieldMeta>,
        fieldId: String
    ): List<FieldMeta> {
        val newField = mutableListOf<FieldMeta>()
        // Every input field is appended in its original order, with non-matching ones as the same
        // instances. If no id matches, the result equals the input. If several fields share the
        // id, each one is reset.
        existingField.map { field ->
            newField.add(
                if (field.id == fieldId) {
                    // Computed once before the type switch, so every branch gets the same default
                    // comparators.
                    val comparators = resetComparatorToDefault(field.comparator)
                    when (field) {
                        is AllowedValuesFieldType -> {
                            // The items stay; only their selected and disabled flags are cleared.
                            // The same list goes into both fieldValue and textFieldValue, so the
                            // two start out equal.
                            val allowedValueList = ListFieldValueState.AllowedValueList(
                                field.fieldValue.allowedValues.map { it.copy(isSelected = false, isDisabled = false) }
                            )
                            field.copy(
                                comparator = comparators,
                                fieldValueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = allowedValueList,
                                textFieldValue = allowedValueList,
                            )
                        }

                        is TimeZoneField.DateSelectionFieldMeta -> {
                            // Zero millis and an empty guide text mark "no date chosen", alongside
                            // the empty text values.
                            field.copy(
                                comparator = comparators,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                fieldValueEnableState = FieldValueEnableState.ENABLE,
                                textFieldValue = TextValueState.SimpleTextValue(""),
                                fromDateMillis = 0L,
                                toDateMillis = 0L,
                                guideText = "",
                            )
                        }
                        is DynamicAllowedValueList -> {
                            val fieldValue = field.fieldValue
                            // The smart cast needs this local copy. Only loaded Data is rebuilt
                            // with every item deselected and enabled. In any other response state,
                            // the value and responseState stay as they are, and only the
                            // comparators and enable state reset.
                            if (fieldValue is FieldValueResponseState.Data) {
                                val data = FieldValueResponseState.Data(
                                    value = ListFieldValueState.AllowedValueList(
                                        fieldValue.value.allowedValues.map { list ->
                                            list.copy(isSelected = false, isDisabled = false)
                                        }
                                    )
                                )
                                field.copy(
                                    comparator = comparators,
                                    fieldValue = data,
                                    responseState = FieldValueResponseState.Idle,
                                    fieldValueEnableState = FieldValueEnableState.ENABLE,
                                    importFieldValue = false,
                                )
                            } else {
                                field.copy(
                                    comparator = comparators,
                                    fieldValueEnableState = FieldValueEnableState.ENABLE,
                                )
                            }
                        }
                        is DynamicPickList -> {
                            val fieldValue = field.fieldValue
                            // Same rule as the DynamicAllowedValueList branch. A loaded list keeps
                            // its items but drops selections, goes back to Idle and clears
                            // importFieldValue.
                            if (fieldValue is FieldValueResponseState.Data) {
                                val data = FieldValueResponseState.Data(
                                    value = ListFieldValueState.AllowedValueList(
                                        fieldValue.value.allowedValues.map { list ->
                                            list.copy(isSelected = false, isDisabled = false)
                                        }
                                    )
                                )
                                field.copy(
                                    comparator = comparators,
                                    fieldValue = data,
                                    responseState = FieldValueResponseState.Idle,
                                    fieldValueEnableState = FieldValueEnableState.ENABLE,
                                    importFieldValue = false,
                                )
                            } else {
                                field.copy(
                                    comparator = comparators,
                                    fieldValueEnableState = FieldValueEnableState.ENABLE,
                                )
                            }
                        }
                        is PickListField -> {
                            val pickList = ListFieldValueState.SimplePickList(
                                field.fieldValue.picks.map { it.copy(isSelected = false, isDisabled = false) }
                            )
                            field.copy(
                                comparator = comparators,
                                fieldValueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = pickList,
                                textFieldValue = pickList,
                            )
                        }
                        is TextTypeFieldMeta -> {
                            // Text fields reset only fieldValue, to an empty string. No
                            // textFieldValue is touched here.
                            field.copy(
                                comparator = comparators,
                                fieldValueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                            )
                        }
                        is TimeZoneField.TimeSelectionFieldMeta -> {
                            // Hour and minute go back to 0 together with both empty text values.
                            field.copy(
                                comparator = comparators,
                                fieldValueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                textFieldValue = TextValueState.SimpleTextValue(""),
                                selectedHour = 0,
                                selectedMinute = 0,
                            )
                        }
                        is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                            // Here the end-date text is cleared through toDateTextValue, and
                            // textFieldValue is left as it was. Date, time, hour and minute all go
                            // back to empty or zero.
                            field.copy(
                                comparator = comparators,
                                fieldValueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = TextValueState.SimpleTextValue(""),
                                toDateTextValue = TextValueState.SimpleTextValue(""),
                                selectedDate = "",
                                selectedTime = "",
                                selectedHour = 0,
                                selectedMinute = 0,
                                guideText = "",
                            )
                        }
                        is MultiTextTypeFieldMeta -> {
                            field.copy(
                                comparator = comparators,
                                fieldValueEnableState = FieldValueEnableState.ENABLE,
                                fieldValue = FieldValueState.TextFieldValue(""),
                            )
                        }
                        else -> {
                           // Any other FieldMeta subtype throws, but only when its id matches.
                           // Fields with other ids pass through untouched, so a new subtype fails
                           // only once it is cleared.
                           throw NoWhenBranchMatchedException()
                        }
                    }
                } else field
            )
        }
        // The result has the same size and order as existingField.
        return newField
    }

}
