package com.zoho.iot.filter

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.ComparatorMeta
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.IOTUtils
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds filter UI state as flows and Compose state, and turns the selected filter fields into the
 * conditions JSON. allowedValuesFilterKey maps a field id to the JSON keys used for each chosen
 * value. Pick-list and allowed-value fields without an entry produce no condition.
 */
class FilterStateManager(
    private val allowedValuesFilterKey: Map<String, AllowedValueKeyMeta> = mutableMapOf(),
    private var onFilterApplied: ((String) -> Unit)? = null,
    private var onFilterCleared: (() -> Unit)? = null
) {
    private val _isFilterApplied = MutableStateFlow(false)
    private val _isFilterOn = MutableStateFlow(false)
    private val _filtersAppliedCount = MutableStateFlow(0)
    private val _enableClearFilter = MutableStateFlow(false)
    private val _filterValidationErrorOccurred = MutableStateFlow(false)
    private val filterStringState: MutableState<String> = mutableStateOf("")
    private var previousFilterIds: List<FieldMeta> = emptyList()

    companion object {
        // Built once for the class from FilterHelper. Its keys are comparator labels that need no
        // user input, each mapped to the value sent with "equal".
        val defaultValueComparatorMap: Map<String, String> =
            FilterHelper.getDefaultValueComparatorMap(null)

        // Compared exactly, case included, against the comparator's second element to detect a
        // range comparator.
        private val betweenText = "Between"

    }

    // Applies the selected filter conditions to the fields and builds the conditions JSON.
    private fun processApplyFilter(
        selectedFields: List<FieldMeta>,
        fields: FieldWrapperMeta,
        index: Int
    ) {
        // An empty selection clears the filter: flags, count, stored ids and filter string all
        // reset, and the fields are shown without the error flag. onFilterCleared fires only after
        // that state is set, then the method returns before any JSON is built.
        if (selectedFields.isEmpty()) {
            _isFilterApplied.value = false
            _isFilterOn.value = false
            _enableClearFilter.value = false
            _filtersAppliedCount.value = 0
            previousFilterIds = emptyList()
            filterStringState.value = ""
            setFieldsState(
                index,
                FilterFieldState.Data(
                    FieldWrapperMeta(
                        error = false,
                        fields = fields.fields
                    )
                )
            )
            onFilterCleared?.invoke()
            return
        }
        val fieldsErrorList = mutableMapOf<String, String>()
        // condition_text numbers every selected field, so three fields give "(1 AND 2 AND 3)".
        // indexOf finds the right position because the numbers are distinct.
        val conditions = selectedFields.indices.map { "${it + 1}" }.toMutableList()
        var conditionsJson = ""
        conditions.forEach {
            conditionsJson += it
            if (conditions.indexOf(it) != conditions.size - 1) {
                conditionsJson += " AND "
            }
        }

        conditionsJson = "($conditionsJson)"
        val mainObject = JSONObject()
        val conditionObject = JSONObject()

        mainObject.put("condition_text", conditionsJson)

        var allFieldsValid = true
        // Inside this lambda `index` is the position in selectedFields and shadows the parameter.
        // Each condition is therefore keyed "1", "2", ... to match the numbers in condition_text.
        // The outer index is used again only by setFieldsState after the loop.
        selectedFields.forEachIndexed { index, fieldMeta ->
            when (fieldMeta) {
                is TextTypeFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val fieldValue = fieldMeta.fieldValue.textValue
                    // A comparator counts as a list-value comparator when its second element is a
                    // key of defaultValueComparatorMap. The request then uses "equal" with the
                    // mapped value, and empty input is accepted.
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)

                    if (fieldValue.isEmpty() && (!isListValueComparator)) {
                        fieldsErrorList[fieldMeta.id] =
                            "Enter " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        condition.put("field", field)
                        // JSONObject.put with a null value removes the key. So when no comparator
                        // is selected, this condition carries no "comparator" entry.
                        condition.put(
                            "comparator",
                            if (isListValueComparator) "equal"
                            else compareMeta?.first
                        )
                        val value = if (isListValueComparator)
                            defaultValueComparatorMap[compareMeta?.second]
                        else
                            fieldValue
                        condition.put("value", value)
                        conditionObject.put(
                            (index + 1).toString(),
                            condition
                        )
                    }
                }

                is TimeZoneField.DateSelectionFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)

                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    // For a list-value comparator the comparator label only lets the emptiness
                    // check pass. Otherwise the date comes from timeMilli as yyyy-MM-dd, and an
                    // empty stored string means no date was picked.
                    val fieldValue =
                        if (isListValueComparator) compareMeta?.second ?: ""
                        else if (fieldMeta.fieldValue.fieldValue.isEmpty()) ""
                        else {
                            IOTUtils.convertMillisToDate(
                                fieldMeta.timeMilli,
                                "yyyy-MM-dd"
                            )
                        }

                    if (fieldValue.isEmpty()) {
                        fieldsErrorList[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        // Between needs both ends. With no end date the field is rejected with the
                        // same message as an empty start.
                        if (compareMeta?.second == betweenText && fieldMeta.endDate.fieldValue.isEmpty()) {
                            fieldsErrorList[fieldMeta.id] =
                                "select " + fieldMeta.label + " to filter"
                            allFieldsValid = false
                        } else {
                            val condition = JSONObject()
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first ?: ""
                            )
                            // Between sends a two-element array of {"value": ...} objects, start
                            // first and end second. The end comes from endTimeMilli as yyyy-MM-dd,
                            // while the start is the stored fieldValue string as it is.
                            if (compareMeta?.second == betweenText) {
                                val value = JSONObject()
                                value.put("value", fieldMeta.fieldValue.fieldValue)
                                val value2 = JSONObject()
                                value2.put(
                                    "value",
                                    IOTUtils.convertMillisToDate(
                                        fieldMeta.endTimeMilli,
                                        "yyyy-MM-dd"
                                    )
                                )
                                val listValue = org.json.JSONArray()
                                listValue.put(0, value)
                                listValue.put(1, value2)
                                condition.put("value", listValue)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            } else {
                                val fieldValueTemp = JSONObject()
                                if (defaultValueComparatorMap.keys.contains(compareMeta?.second)) {
                                    fieldValueTemp.put(
                                        "value",
                                        defaultValueComparatorMap[compareMeta?.second]
                                    )
                                } else {
                                    // Accepts minutes with optional seconds and an optional
                                    // fraction of up to nine digits, then reformats to whole
                                    // seconds. For example, "...T14:30" becomes "...T14:30:00" and
                                    // "...T14:30:15.5" becomes "...T14:30:15". LocalDateTime.parse
                                    // throws DateTimeParseException for any other shape, and
                                    // nothing here catches it.
                                    val formatter = DateTimeFormatterBuilder()
                                        .appendPattern("yyyy-MM-dd'T'HH:mm")
                                        .optionalStart()
                                        .appendPattern(":ss")
                                        .optionalEnd()
                                        .optionalStart()
                                        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                                        .optionalEnd()
                                        .toFormatter()
                                    val formattedDateString =
                                        LocalDateTime.parse(
                                            fieldMeta.fieldValue.fieldValue,
                                            formatter
                                        )
                                            .format(
                                                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                                            )
                                    fieldValueTemp.put("value", formattedDateString)
                                }
                                condition.put("value", fieldValueTemp)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            }
                        }
                    }
                }

                is PickListField -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    var condition: JSONObject
                    // Only picks that are both selected and checked count as chosen values.
                    val fieldValue = fieldMeta.fieldValue.picks.filter { it.isSelected && it.isChecked }

                    if (fieldValue.isEmpty() && !isListValueComparator) {
                        fieldsErrorList[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        // A pick-list field with no entry in allowedValuesFilterKey writes no
                        // condition and is not flagged invalid. Its number still appears in
                        // condition_text and it still counts toward the applied count.
                        if (allowedValuesFilterKey[fieldMeta.id] != null) {
                            condition = JSONObject()
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first
                            )
                            val listValue = org.json.JSONArray()
                            // This lambda's index is the position among the checked picks and only
                            // orders listValue. The condition key below still uses the field's
                            // position from the outer loop.
                            if (!isListValueComparator) fieldValue.forEachIndexed { index, displayValue ->
                                if (allowedValuesFilterKey[fieldMeta.id]!!.propKey == allowedValuesFilterKey[fieldMeta.id]!!.propLabel) {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        displayValue.display_value
                                    )
                                    listValue.put(index, value)
                                } else {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        displayValue.display_value
                                    )
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propLabel,
                                        displayValue.display_value
                                    )
                                    listValue.put(index, value)
                                }
                            }
                            condition.put(
                                "value",
                                if (isListValueComparator)
                                    defaultValueComparatorMap[compareMeta?.second]
                                else listValue
                            )
                            conditionObject.put((index + 1).toString(), condition)
                        }
                    }
                }

                is MultiTextTypeFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val fieldValue = fieldMeta.fieldValue.textValue
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    if (fieldValue.isEmpty() && (!isListValueComparator)) {
                        fieldsErrorList[fieldMeta.id] =
                            "Enter " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        condition.put("field", field)
                        condition.put(
                            "comparator",
                            if (isListValueComparator) "equal"
                            else compareMeta?.first
                        )
                        condition.put(
                            "value",
                            if (isListValueComparator) defaultValueComparatorMap[compareMeta?.second]
                            else fieldValue
                        )
                        conditionObject.put(
                            (index + 1).toString(),
                            condition
                        )
                    }
                }

                is TimeZoneField.DateAndTimeSelectionFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)

                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    // For a list-value comparator the comparator's first element stands in as the
                    // value, only so the emptiness check passes.
                    val fieldValue =
                        if (isListValueComparator) compareMeta?.first ?: ""
                        else fieldMeta.fieldValue.fieldValue

                    if (fieldValue.isEmpty()) {
                        fieldsErrorList[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        // A range without an end date-time is rejected with the same message as a
                        // missing start.
                        if (compareMeta?.second == betweenText && fieldMeta.endDateAndTime.fieldValue.isEmpty()) {
                            fieldsErrorList[fieldMeta.id] =
                                "select " + fieldMeta.label + " to filter"
                            allFieldsValid = false
                        } else {
                            val condition = JSONObject()
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first ?: ""
                            )
                            // Both range ends are sent as stored, with no reformatting, as an
                            // array with the start first.
                            if (compareMeta?.second == betweenText) {
                                val value = JSONObject()
                                value.put("value", fieldMeta.fieldValue.fieldValue)
                                val value2 = JSONObject()
                                value2.put("value", fieldMeta.endDateAndTime.fieldValue)
                                val listValue = org.json.JSONArray()
                                listValue.put(0, value)
                                listValue.put(1, value2)
                                condition.put("value", listValue)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            } else {
                                val fieldValueTemp = JSONObject()
                                if (defaultValueComparatorMap.keys.contains(compareMeta?.second)) {
                                    fieldValueTemp.put(
                                        "value",
                                        defaultValueComparatorMap[compareMeta?.second]
                                    )
                                } else {
                                    // Same parsing and reformatting as for date fields: minutes
                                    // are required, and seconds and fraction are optional. Output
                                    // is always yyyy-MM-dd'T'HH:mm:ss.
                                    val formatter = DateTimeFormatterBuilder()
                                        .appendPattern("yyyy-MM-dd'T'HH:mm")
                                        .optionalStart()
                                        .appendPattern(":ss")
                                        .optionalEnd()
                                        .optionalStart()
                                        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                                        .optionalEnd()
                                        .toFormatter()
                                    val formattedDateString =
                                        LocalDateTime.parse(
                                            fieldMeta.fieldValue.fieldValue,
                                            formatter
                                        )
                                            .format(
                                                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                                            )
                                    fieldValueTemp.put("value", formattedDateString)
                                }
                                condition.put("value", fieldValueTemp)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            }
                        }
                    }
                }

                is DynamicAllowedValueList -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    // Values exist only once the allowed values have loaded as
                    // FieldValueResponseState.Data. In any other state nothing counts as selected,
                    // so the field fails unless a list-value comparator is chosen.
                    val fieldValue =
                        if (fieldMeta.fieldValue is FieldValueResponseState.Data)
                            (fieldMeta.fieldValue as FieldValueResponseState.Data).value.allowedValues
                                .filter { it.isSelected && it.isChecked }
                        else listOf()
                    if (fieldValue.isEmpty() && !isListValueComparator) {
                        fieldsErrorList[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        if (allowedValuesFilterKey[fieldMeta.id] != null) {
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal" else compareMeta?.first
                            )
                            val listValue = JSONArray()
                            if (!isListValueComparator) fieldValue.forEachIndexed { index, selectedItem ->
                                if (allowedValuesFilterKey[fieldMeta.id]!!.propKey == allowedValuesFilterKey[fieldMeta.id]!!.propLabel) {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        selectedItem.allowedValue.secondary
                                    )
                                    listValue.put(index, value)
                                } else {
                                    val value = JSONObject()
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propKey,
                                        selectedItem.allowedValue.secondary
                                    )
                                    value.put(
                                        allowedValuesFilterKey[fieldMeta.id]!!.propLabel,
                                        selectedItem.allowedValue.label
                                    )
                                    listValue.put(index, value)
                                }
                            }
                            condition.put(
                                "value",
                                if (isListValueComparator)
                                    defaultValueComparatorMap[compareMeta?.second]
                                else listValue
                            )
                            conditionObject.put(
                                (index + 1).toString(),
                                condition
                            )
                        }
                    }
                }

                is AllowedValuesFieldType -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)
                    val condition = JSONObject()
                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.second)
                    val fieldValue =
                        fieldMeta.fieldValue.allowedValues.filter { it.isSelected && it.isChecked }
                    if (fieldValue.isEmpty() && !isListValueComparator) {
                        fieldsErrorList[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        val filterKey = allowedValuesFilterKey[fieldMeta.id]
                        if (filterKey != null) {
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal" else compareMeta?.first
                            )
                            val listValue = JSONArray()
                            if (!isListValueComparator) fieldValue.forEachIndexed { index, selectedItem ->
                                val value = JSONObject()
                                // When both keys are the same, the label is sent rather than
                                // secondary, unlike the dynamic list above.
                                if (filterKey.propKey == filterKey.propLabel) {
                                    value.put(filterKey.propKey, selectedItem.allowedValue.label)
                                } else {
                                    value.put(filterKey.propKey, selectedItem.allowedValue.secondary)
                                    value.put(filterKey.propLabel, selectedItem.allowedValue.label)
                                }
                                listValue.put(index, value)
                            }
                            condition.put(
                                "value",
                                if (isListValueComparator)
                                    defaultValueComparatorMap[compareMeta?.second]
                                else listValue
                            )
                            conditionObject.put(
                                (index + 1).toString(),
                                condition
                            )
                        }
                    }
                }

                is DynamicPickList -> TODO()
                is TimeZoneField.TimeSelectionFieldMeta -> {
                    val field = JSONObject()
                    field.put("api_name", fieldMeta.apiName)

                    val compareMeta =
                        fieldMeta.comparator.firstOrNull { it.isSelected }?.comparator
                    val isListValueComparator =
                        defaultValueComparatorMap.keys.contains(compareMeta?.first ?: "")
                    val condition = JSONObject()
                    // For a list-value comparator the comparator's second element stands in for
                    // the value. Single times and range ends are sent as stored, with no
                    // reformatting.
                    val fieldValue =
                        if (!isListValueComparator) fieldMeta.fieldValue.fieldValue
                        else compareMeta?.second ?: ""

                    if (fieldValue.isEmpty()) {
                        fieldsErrorList[fieldMeta.id] =
                            "select " + fieldMeta.label + " to filter"
                        allFieldsValid = false
                    } else {
                        // A time range needs endTime as well; without it the field gets the same
                        // error as an empty start.
                        if (compareMeta?.second == betweenText && fieldMeta.endTime.fieldValue.isEmpty()) {
                            fieldsErrorList[fieldMeta.id] =
                                "select " + fieldMeta.label + " to filter"
                            allFieldsValid = false
                        } else {
                            condition.put("field", field)
                            condition.put(
                                "comparator",
                                if (isListValueComparator) "equal"
                                else compareMeta?.first ?: ""
                            )
                            if (compareMeta?.second == betweenText) {
                                val value = JSONObject()
                                value.put("value", fieldValue)
                                val value2 = JSONObject()
                                value2.put(
                                    "value",
                                    fieldMeta.endTime.fieldValue
                                )
                                val listValue = JSONArray()
                                listValue.put(0, value)
                                listValue.put(1, value2)
                                condition.put("value", listValue)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            } else {
                                val value = JSONObject()
                                value.put("value", fieldValue)
                                condition.put("value", value)
                                conditionObject.put(
                                    (index + 1).toString(),
                                    condition
                                )
                            }
                        }
                    }
                }
            }
        }
        when {
            // Output is published only when every selected field passed validation. A single
            // failure keeps the previous filter string, counts and flags.
            allFieldsValid -> {
                mainObject.put("conditions", conditionObject)
                val conditionsJson = mainObject.toString()
                // filterStringState holds the full JSON, and onFilterApplied later receives the
                // same text.
                filterStringState.value = conditionsJson
                Log.e("filterState", "--- conditionsJson  $mainObject")
                // Update selected filters to applied after successful filter application
                val updatedFields = fields.fields.map { field ->
                    if (field.fieldActionState == FilterFieldActionState.SELECTED) {
                        copyFieldWithActionState(field, FilterFieldActionState.APPLIED)
                    } else {
                        field
                    }
                }

                _isFilterApplied.value = true
                _isFilterOn.value = false
                _enableClearFilter.value = true
                // Counts selected fields, not conditions actually written.
                _filtersAppliedCount.value = selectedFields.size
                // Stored as a new list, so later changes to the caller's list do not alter it.
                previousFilterIds = selectedFields.toMutableList()
                setFieldsState(
                    index,
                    FilterFieldState.Data(
                        FieldWrapperMeta(
                            error = false,
                            fields = updatedFields
                        )
                    )
                )

                // After an earlier failed attempt the fields still carry error messages. This
                // second state replaces the one just set, with every message blanked, and
                // resetting the flag means later successes skip this step.
                if (_filterValidationErrorOccurred.value) {
                    val updatedFieldsList = updatedFields.map { field ->
                        copyFieldWithError(field, "")
                    }
                    setFieldsState(
                        index,
                        FilterFieldState.Data(
                            FieldWrapperMeta(
                                error = false,
                                fields = updatedFieldsList
                            )
                        )
                    )
                    _filterValidationErrorOccurred.value = false
                }
                // Notify the host application about the filter being applied
                onFilterApplied?.invoke(mainObject.toString())
            }

            else -> {
                // Only fields with an error get a message. Each id keeps a single message, the
                // last one written for it. Neither callback fires on this path.
                val updatedFields = fields.fields.map { field ->
                    if (fieldsErrorList.containsKey(field.id)) {
                        copyFieldWithError(field, fieldsErrorList[field.id]!!)
                    } else {
                        field
                    }
                }
                _filterValidationErrorOccurred.value = true
                setFieldsState(
                    index,
                    FilterFieldState.Data(
                        FieldWrapperMeta(error = true, fields = updatedFields)
                    )
                )
                // Recorded even though the filter was rejected, so it reflects the last attempt
                // rather than the last applied filter.
                previousFilterIds = selectedFields.toMutableList()
            }
        }
        Log.e("`conditionsJson`", "--conditionsJson--***${mainObject}")
    }

    /**
     * Marks only the first comparator as selected and the rest as not selected; an empty list
     * stays empty. Entries are copied, so the input list is not changed.
     */
    private fun resetComparatorToDefault(comparators: List<ComparatorMeta>): List<ComparatorMeta> {
        return comparators.mapIndexed { index, comparatorMeta ->
            comparatorMeta.copy(isSelected = index == 0)
        }
    }

}
