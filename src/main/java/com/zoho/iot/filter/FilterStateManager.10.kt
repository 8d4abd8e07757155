package com.zoho.iot.filter

import android.util.Log
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.FieldValueState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TextValueState
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.IOTUtils
import com.zoho.iot.utils.OperattorKey
import records.FilterSelectionValueState

/**
 * Builds updated filter fields from the ones passed in; every change to a field is made through
 * copy(...) on that field.
 */
internal class FilterStateManager {

    private fun processUpdateSelectedDynamicAllowedValue(
        aField: FieldMeta,
        isChecked: Boolean,
        selectedVal: SelectableAllowedValue,
    ): FieldMeta {
        when(aField) {
            is AllowedValuesFieldType -> TODO()
            is TimeZoneField.DateSelectionFieldMeta -> TODO()
            is DynamicAllowedValueList -> {
                aField.also { it ->
                    val fieldSelectedValues =
                        ((it.fieldValue as? FieldValueResponseState.Data)?.value)
                            ?: return@also
                    val searchingList =
                        it.searchingValues.let { responseState ->
                            if (responseState is FieldValueResponseState.Data) {
                                responseState.value?.allowedValues ?: emptyList()
                            } else {
                                emptyList()
                            }
                        }
                    // Search counts as on when the flag is set or search results still exist, so
                    // leftover results keep their check marks in step with the main list.
                    val isValueSearchOn = it.isValueSearchOn || searchingList.isNotEmpty()

                    val allowedValues = fieldSelectedValues.allowedValues.toMutableList()
                    val searchingValues = searchingList.toMutableList()

                    if (isValueSearchOn) {
                        searchingValues.forEachIndexed { index, element ->
                            if (isSameLookupValue(element, selectedVal)) {
                                // Unchecking clears both isSelected and isChecked. Checking sets
                                // only isChecked and leaves isSelected as it was, so a newly
                                // checked item stays pending.
                                searchingValues[index] = if (isChecked.not()) {
                                    element.copy(isSelected = false, isChecked = false)
                                } else {
                                    element.copy(isChecked = true)
                                }
                            }
                        }
                    }

                    // This applies the same toggle to the main list, whether or not search is on,
                    // so both lists agree for the same lookup value.
                    allowedValues.forEachIndexed { index, element ->
                        if (isSameLookupValue(element, selectedVal)) {
                            allowedValues[index] = if (isChecked.not()) {
                                element.copy(isSelected = false, isChecked = false)
                            } else {
                                element.copy(isChecked = true)
                            }
                        }
                    }
                    val fieldSelectedState = FieldValueResponseState.Data(
                        ListFieldValueState.AllowedValueList(
                            allowedValues
                        )
                    )
                    val fieldSearchingState = if (isValueSearchOn) {
                        FieldValueResponseState.Data(
                            ListFieldValueState.AllowedValueList(
                                searchingValues
                            )
                        )
                    } else {
                        // With search off, the existing search state is passed through untouched,
                        // whatever its kind.
                        it.searchingValues
                    }
                    // The Done button follows checked items in the search list only, so an empty
                    // search list always hides it.
                    val isAnyItemSelectedForSearch = searchingValues.any { valueOb -> valueOb.isChecked }
                    val outputFilterState = if(isChecked) {
                        FilterSelectionValueState.DATA
                    }else {
                        // On uncheck the filter stays DATA only while some value is still
                        // isSelected. Items that are only checked do not count, so unchecking the
                        // last selected item gives EMPTY.
                        if(allowedValues.any { valueOb -> valueOb.isSelected }) {
                            FilterSelectionValueState.DATA
                        }else {
                            FilterSelectionValueState.EMPTY
                        }
                    }

                    // Expansion is kept only when this call checks an item or some value is still
                    // checked. Otherwise takeIf yields null and the list collapses.
                    val isListExpanded = it.isValueExpanded.takeIf {
                        isChecked || allowedValues.any { s -> s.isChecked }
                    } ?: false
                    // This returns from the whole function, not just the also block, and it clears
                    // any earlier error message.
                    return it.copy(
                        errorMessage = "",
                        fieldValue = fieldSelectedState,
                        searchingValues = fieldSearchingState,
                        isValueExpanded = isListExpanded,
                        filterSelectionCompletionState = outputFilterState,
                        showDoneBtn = isAnyItemSelectedForSearch
                    )
                }
            }
            is DynamicPickList -> {
                // This uses the same rules as the DynamicAllowedValueList branch above. Keep the
                // two in step.
                aField.also { it ->
                    val fieldSelectedValues =
                        ((it.fieldValue as? FieldValueResponseState.Data)?.value)
                            ?: return@also
                    val searchingList =
                        it.searchingValues.let { responseState ->
                            if (responseState is FieldValueResponseState.Data) {
                                responseState.value?.allowedValues ?: emptyList()
                            } else {
                                emptyList()
                            }
                        }
                    val isValueSearchOn = it.isValueSearchOn || searchingList.isNotEmpty()

                    val allowedValues = fieldSelectedValues.allowedValues.toMutableList()
                    val searchingValues = searchingList.toMutableList()
                    if (isValueSearchOn) {
                        searchingValues.forEachIndexed { index, element ->
                            if (isSameLookupValue(element, selectedVal)) {
                                searchingValues[index] = if (isChecked.not()) {
                                    element.copy(isSelected = false, isChecked = false)
                                } else {
                                    element.copy(isChecked = true)
                                }
                            }
                        }
                    }

                    allowedValues.forEachIndexed { index, element ->
                        if (isSameLookupValue(element, selectedVal)) {
                            allowedValues[index] = if (isChecked.not()) {
                                element.copy(isSelected = false, isChecked = false)
                            } else {
                                element.copy(isChecked = true)
                            }
                        }
                    }
                    val fieldSelectedState = FieldValueResponseState.Data(
                        ListFieldValueState.AllowedValueList(
                            allowedValues
                        )
                    )
                    val fieldSearchingState = if (isValueSearchOn) {
                        FieldValueResponseState.Data(
                            ListFieldValueState.AllowedValueList(
                                searchingValues
                            )
                        )
                    } else {
                        it.searchingValues
                    }
                    val isAnyItemSelectedForSearch = searchingValues.any { valueOb -> valueOb.isChecked }
                    val outputFilterState = if(isChecked) {
                        FilterSelectionValueState.DATA
                    }else {
                        if(allowedValues.any { valueOb -> valueOb.isSelected }) {
                            FilterSelectionValueState.DATA
                        }else {
                            FilterSelectionValueState.EMPTY
                        }
                    }
                    return it.copy(
                        errorMessage = "",
                        fieldValue = fieldSelectedState,
                        searchingValues = fieldSearchingState,
                        filterSelectionCompletionState = outputFilterState,
                        isValueExpanded = it.isValueExpanded.let { _ ->
                            if(isChecked || allowedValues.any { s -> s.isChecked }) {
                                // The list stays expanded only when this call checks an item or
                                // one is still checked; otherwise it collapses.
                                it.isValueExpanded
                            } else {
                                false
                            }
                        },
                        showDoneBtn = isAnyItemSelectedForSearch
                    )
                }
            }
            is PickListField -> TODO()
            is TextTypeFieldMeta -> TODO()
            is TimeZoneField.TimeSelectionFieldMeta -> TODO()
            is TimeZoneField.DateAndTimeSelectionFieldMeta -> TODO()
            is MultiTextTypeFieldMeta -> TODO()
        }
        // Field without a current value list is returned unchanged
        return aField
    }

        /**
         * Stores typed or picked text on the field as a copy with errorMessage cleared.
         * isForStartDate matters only for time fields.
         */
        private fun processUpdateTextValue(
        aField: FieldMeta,
        enteredValue: String,
        isForStartDate: Boolean,
        formattedValue: String = "",
    ): FieldMeta {
            // Logs the whole field plus the raw and formatted input at error level on every call.
            Log.e("updateTextValue", "text value $aField $enteredValue $formattedValue")
            return when(aField) {
                is AllowedValuesFieldType -> TODO()
                is TimeZoneField.DateSelectionFieldMeta -> {
                    return aField.also { it ->
                        val selectedComparator = it.comparator.firstOrNull { comparator ->
                            comparator.isSelected
                        }!!
                        if (selectedComparator.comparator.second == OperattorKey.betweenText) {
                            // For between, the input is split on "-": part 0 is the start and part
                            // 1 the end. With no "-" there is no index 1 and this throws.
                            val seperateDateflString = enteredValue.split("-")
                            val startDateFld = seperateDateflString[0]
                            val endDateFld = seperateDateflString[1]
                            val millis = enteredValue.toLong()

                            val output =  it.copy(errorMessage = "",
                                startValue = TextValueState.SimpleTextValue(startDateFld),
                                startDateValue = millis,
                                endValue = TextValueState.SimpleTextValue(endDateFld))
                            return output
                        } else {
                            // With any other comparator, the whole input is the start value and
                            // formattedValue goes to dateAndTime.
                            val output =  it.copy(errorMessage = "", startValue = TextValueState.SimpleTextValue(
                                enteredValue
                            ), dateAndTime = formattedValue)
                            return output
                        }
                    }
                }
                is DynamicAllowedValueList -> TODO()
                is DynamicPickList -> TODO()
                is PickListField -> TODO()
                is TextTypeFieldMeta -> {
                    return aField.let {
                        it.copy(errorMessage = "", fieldValue = FieldValueState.TextFieldValue(
                            enteredValue
                        ))
                    }
                }
                is TimeZoneField.TimeSelectionFieldMeta -> {
                    // The input must be epoch milliseconds as decimal digits, or toLong throws
                    // NumberFormatException.
                    val milliseec = enteredValue.toLong()
                    // "hh:mm a" gives a 12-hour time with an AM/PM marker, for example 02:05 PM.
                    val formateDate = IOTUtils.convertMillisToDate(milliseec, "hh:mm a")
                    return aField.let { it ->
                        if(isForStartDate) {
                           it.copy(errorMessage = "", startInputValue = TextValueState.SimpleTextValue(
                                formateDate
                            ))
                        }else {
                            it.copy(errorMessage = "", inputValue = TextValueState.SimpleTextValue(
                                formateDate
                            ))
                        }
                    }
                }
                is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                    return aField.also { it ->
                        val selectedComparator = it.comparator.firstOrNull { comparator ->
                            comparator.isSelected
                        }!!
                        if (selectedComparator.comparator.second == OperattorKey.betweenText) {
                            // For between
                            val seperateDateflString = enteredValue.split(" ")
                            val startDateFld = seperateDateflString[0]
                            val endDateFld = seperateDateflString[1]
                            return it.copy(errorMessage = "",
                                startDateValue = TextValueState.SimpleTextValue(startDateFld),
                                endDateValue = TextValueState.SimpleTextValue(endDateFld),
                                dateAndTime = enteredValue)
                        }else {
                            // Only start time
                            return it.copy(errorMessage = "",
                                startDateValue = TextValueState.SimpleTextValue(enteredValue),
                                dateAndTime = enteredValue,
                                formattedDateAndTime = formattedValue)
                        }
                    }
                }
                is MultiTextTypeFieldMeta -> {
                    return aField.let {
                        it.copy(errorMessage = "", fieldValue = FieldValueState.TextFieldValue(
                            enteredValue
                        ))
                    }
                }
            }
    }
}
