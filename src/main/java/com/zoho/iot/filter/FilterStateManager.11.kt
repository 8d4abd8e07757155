package com.zoho.iot.filter

import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.SelectableAllowedValue
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.net.URLEncoder

class FilterStateManager {

    private val _isFilterSearchOn = MutableStateFlow(false)
    private val allowedValuesFilterKey = hashMapOf<String, AllowedValueKeyMeta>()

    private fun updateDynamicFieldSearchState(
        fieldId: String,
        isSearchOn: Boolean,
        tabIndex: Int,
    ) {
        // The state for this tab must already be FilterFieldState.Data. Any other state makes this
        // cast throw.
        val data = getFieldsState(tabIndex) as FilterFieldState.Data
        val newFields =
            data.fields.fields.map { field ->
                if (field.id != fieldId) {
                    field
                } else if (field is DynamicAllowedValueList) {
                    // Opening keeps the current search results. Closing resets them to Idle, so a
                    // reopened dropdown starts with no stale matches. isDropDownOpen always
                    // follows isSearchOn.
                    field.copy(
                        searchingValues = if (isSearchOn) {
                            field.searchingValues
                        } else {
                            FieldValueResponseState.Idle
                        },
                        isDropDownOpen = isSearchOn,
                    )
                } else if (field is DynamicPickList) {
                    field.copy(
                        searchingValues = if (isSearchOn) {
                            field.searchingValues
                        } else {
                            FieldValueResponseState.Idle
                        },
                        isDropDownOpen = isSearchOn,
                    )
                } else {
                    field
                }
            }
        setFieldsState(tabIndex, FilterFieldState.Data(data.fields.copy(fields = newFields)))
        // The search-results copy of the fields only exists while filter search is on. That copy
        // must get the same dropdown state, or the two lists would disagree.
        if (_isFilterSearchOn.value) {
            val searchData = getSearchFieldsState(tabIndex) as FilterFieldState.Data
            val newFields =
                searchData.fields.fields.map { field ->
                    if (field.id != fieldId) {
                        field
                    } else if (field is DynamicAllowedValueList) {
                        field.copy(
                            searchingValues = if (isSearchOn) {
                                field.searchingValues
                            } else {
                                FieldValueResponseState.Idle
                            },
                            isDropDownOpen = isSearchOn,
                        )
                    } else if (field is DynamicPickList) {
                        field.copy(
                            searchingValues = if (isSearchOn) {
                                field.searchingValues
                            } else {
                                FieldValueResponseState.Idle
                            },
                            isDropDownOpen = isSearchOn,
                        )
                    } else {
                        field
                    }
                }
            setSearchFieldsState(tabIndex, FilterFieldState.Data(searchData.fields.copy(fields = newFields)))
        }
    }

    private fun shouldKeepDynamicFieldVisibleWhileSearching(
        field: FieldMeta,
        url: String,
    ): Boolean {
        return when (field) {
            is DynamicAllowedValueList -> {
                // Stays visible only once values have loaded, and only if the URL already carries
                // a filter or the user has selected something. Hiding it then would hide an active
                // choice.
                field.fieldValue is FieldValueResponseState.Data &&
                    (
                        url.contains("filter=") ||
                            field.hasDynamicSelection()
                        )
            }

            is DynamicPickList -> {
                field.fieldValue is FieldValueResponseState.Data &&
                    (
                        url.contains("filter=") ||
                            field.hasDynamicSelection()
                        )
            }

            else -> false
        }
    }

    /**
     * Returns false while values are still loading or failed, because only a Data state carries
     * allowedValues.
     */
    private fun FieldMeta.hasDynamicSelection(): Boolean {
        val allowedValues = when (this) {
            is DynamicAllowedValueList -> {
                (fieldValue as? FieldValueResponseState.Data)?.value?.allowedValues
            }

            is DynamicPickList -> {
                (fieldValue as? FieldValueResponseState.Data)?.value?.allowedValues
            }

            else -> {
                null
            }
        } ?: return false

        return allowedValues.any { value ->
            value.isChecked || value.isSelected
        }
    }

    // Strips any existing filter from the field's URL and, for a non-blank search, appends a "contains" filter on the field's label key.
    private fun buildDynamicSearchUrl(
        field: FieldMeta,
        searchText: String,
    ): String {
        // Both separators are stripped, so an old search is never stacked under a new one. Any
        // parameters after the old filter are dropped with it. Example: "/v?a=1&filter=X&b=2"
        // becomes "/v?a=1".
        val baseUrl = when (field) {
            is DynamicAllowedValueList ->
                field.url
            is DynamicPickList ->
                field.url
            else ->
                return ""
        }.substringBefore("&filter=")
            .substringBefore("?filter=")
        if (searchText.isBlank()) {
            return baseUrl
        }
        // A field with no registered label key can't be searched server-side. The unfiltered URL
        // is returned instead.
        val labelKey = allowedValuesFilterKey[field.id]?.propLabel.orEmpty()
        if (labelKey.isBlank()) {
            return baseUrl
        }
        val filter = JSONObject().apply {
            put(
                "conditions",
                JSONObject().apply {
                    put(
                        "1",
                        JSONObject().apply {
                            put(
                                "field",
                                JSONObject().apply {
                                    put("api_name", labelKey)
                                },
                            )
                            put("comparator", "contains")
                            put("value", searchText)
                        },
                    )
                },
            )
            put("condition_text", "(1)")
        }
        // Searching "pump" on label key "name" encodes
        // {"conditions":{"1":{"field":{"api_name":"name"},"comparator":"contains","value":"pump"}},"condition_text":"(1)"}.
        // The result is appended as "&filter=%7B..." when the base already has a query, otherwise
        // as "?filter=...". URLEncoder turns spaces into "+".
        val encodedFilter = URLEncoder.encode(filter.toString(), "UTF-8")
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl${separator}filter=$encodedFilter"
    }

    // Keeps the locally selected values of the field when a fresh page of values is fetched.
    private fun mergeFetchedDynamicValues(
        existingField: FieldMeta,
        fetchedValues: ListFieldValueState.AllowedValueList,
    ): ListFieldValueState.AllowedValueList {
        val selectedValues = mutableListOf<SelectableAllowedValue>()
        // Keeps one entry per lookup value. Search results are collected after fieldValue, so a
        // match there replaces the earlier entry.
        fun collect(list: List<SelectableAllowedValue>) {
            val values = list.filter { it.isSelected || it.isChecked }
            values.forEach { selectedValue ->
                val index = selectedValues.indexOfFirst { existingValue ->
                    isSameLookupValue(existingValue, selectedValue)
                }
                if (index == -1) {
                    selectedValues += selectedValue
                } else {
                    selectedValues[index] = selectedValue
                }
            }
        }
        when (existingField) {
            is DynamicAllowedValueList -> {
                (existingField.fieldValue as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
                (existingField.searchingValues as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
            }
            is DynamicPickList -> {
                (existingField.fieldValue as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
                (existingField.searchingValues as? FieldValueResponseState.Data)
                    ?.value
                    ?.allowedValues
                    ?.let(::collect)
            }
            else -> return fetchedValues
        }
        if (selectedValues.isEmpty()) {
            return fetchedValues
        }

        // Each local selection is used for at most one fetched value and is then removed. Keys
        // come from the fetched value; only the selection flags come from the local one, and both
        // flags end up true.
        val mergedValues = fetchedValues.allowedValues.map { fetchedValue ->
            val matchingSelectedIndex = selectedValues.indexOfFirst { selectedValue ->
                isSameLookupValue(selectedValue, fetchedValue)
            }
            val matchingSelected = selectedValues.getOrNull(matchingSelectedIndex)
            if (matchingSelectedIndex != -1) {
                selectedValues.removeAt(matchingSelectedIndex)
            }
            if (matchingSelected == null) {
                fetchedValue
            } else {
                val isLocallySelected = matchingSelected.isChecked || matchingSelected.isSelected
                fetchedValue.copy(
                    isSelected = matchingSelected.isSelected || matchingSelected.isChecked,
                    isChecked = isLocallySelected,
                )
            }
        }.toMutableList()

        // These are selections absent from the fetched page. They are appended at the end, so
        // paging or searching never drops a choice.
        selectedValues.forEach { selected ->
            val isLocallySelected = selected.isChecked || selected.isSelected
            mergedValues += selected.copy(
                isSelected = selected.isSelected || selected.isChecked,
                isChecked = isLocallySelected,
            )
        }
        return ListFieldValueState.AllowedValueList(mergedValues)
    }

    private fun updateDynamicSelectionValues(
        baseValues: List<SelectableAllowedValue>,
        searchValues: List<SelectableAllowedValue>,
        selectedVal: SelectableAllowedValue,
        isChecked: Boolean,
    ): List<SelectableAllowedValue> {
        // Checking only sets isChecked and leaves isSelected as it was. Unchecking clears both.
        val searchMatch = searchValues.firstOrNull { isSameLookupValue(it, selectedVal) }
        val updatedBaseValues = baseValues.map { value ->
            if (isSameLookupValue(value, selectedVal)) {
                if (isChecked) {
                    value.copy(
                        isChecked = true,
                    )
                } else {
                    value.copy(
                        isSelected = false,
                        isChecked = false,
                    )
                }
            } else {
                value
            }
        }.toMutableList()
        val updatedIndex = updatedBaseValues.indexOfFirst { value ->
            isSameLookupValue(value, selectedVal)
        }
        // A value checked from search results that is missing from the base list is added there.
        // The search copy is preferred over the passed value, marked checked but not selected.
        if (updatedIndex == -1 && isChecked) {
            updatedBaseValues.add(
                (searchMatch ?: selectedVal).copy(isSelected = false, isChecked = true)
            )
        }
        return updatedBaseValues
    }

    private fun updateDynamicSearchSelectionValues(
        searchValues: List<SelectableAllowedValue>,
        selectedVal: SelectableAllowedValue,
        isChecked: Boolean,
        keepSearchResults: Boolean,
    ): List<SelectableAllowedValue> {
        val updatedSearchValues = searchValues.map { value ->
            if (isSameLookupValue(value, selectedVal)) {
                if (isChecked) {
                    value.copy(
                        isChecked = true,
                    )
                } else {
                    value.copy(
                        isSelected = false,
                        isChecked = false,
                    )
                }
            } else {
                value
            }
        }.toMutableList()
        val updatedIndex = updatedSearchValues.indexOfFirst { value ->
            isSameLookupValue(value, selectedVal)
        }
        // Only when keepSearchResults is true is a missing checked value added to the search list.
        // Otherwise the list mirrors the last server response.
        if (updatedIndex == -1 && isChecked && keepSearchResults) {
            updatedSearchValues.add(selectedVal.copy(isSelected = false, isChecked = true))
        }
        return updatedSearchValues
    }

    private fun mergeMissingDynamicSelections(
        targetValues: MutableList<SelectableAllowedValue>,
        searchValues: List<SelectableAllowedValue>,
    ) {
        // targetValues is changed in place. Each selection is checked against the growing list, so
        // repeated matches in searchValues are added once.
        val selectedValue = searchValues.filter { it.isChecked || it.isSelected }
        selectedValue.forEach { searchSelection ->
            val alreadyIncluded = targetValues.any { value ->
                isSameLookupValue(value, searchSelection)
            }
            if (!alreadyIncluded) {
                targetValues += searchSelection
            }
        }
    }

    // Compares by id, then by secondary value, then by label (ignoring case), using the first key that both values have.
    private fun isSameLookupValue(
        first: SelectableAllowedValue,
        second: SelectableAllowedValue,
    ): Boolean {
        val firstValue = first.allowedValue
        val secondValue = second.allowedValue
        return when {
            // If both values have an id, the id alone decides. Matching secondary values or labels
            // can't make them equal. Two values with every key blank never match, not even a value
            // compared with itself.
            firstValue.id.isNotBlank() && secondValue.id.isNotBlank() -> {
                firstValue.id == secondValue.id
            }

            firstValue.secondary.isNotBlank() && secondValue.secondary.isNotBlank() -> {
                firstValue.secondary == secondValue.secondary
            }

            firstValue.label.isNotBlank() && secondValue.label.isNotBlank() -> {
                // Example: labels "Pump" and "pump" match when neither value has an id or
                // secondary value.
                firstValue.label.equals(secondValue.label, ignoreCase = true)
            }

            else -> {
                false
            }
        }
    }

    /**
     * Follows the same id, then secondary, then label order for a single value. Unlike
     * isSameLookupValue, the label is kept case-sensitive. A value with all keys blank yields an
     * empty key.
     */
    private fun lookupSelectionKey(value: SelectableAllowedValue): String {
        return when {
            value.allowedValue.id.isNotBlank() -> value.allowedValue.id
            value.allowedValue.secondary.isNotBlank() -> value.allowedValue.secondary
            else -> value.allowedValue.label
        }
    }
}
