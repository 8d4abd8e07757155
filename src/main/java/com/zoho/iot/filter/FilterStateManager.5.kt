package com.zoho.iot.filter

import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.networkutils.FiledValueResponseState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Rebuilds the field lists of one filter group after a value fetch. _isFilterSearchOn is only read
 * here, and it decides whether the search fields state is rebuilt alongside the fields state.
 */
class FilterStateManager(
    private val _isFilterSearchOn: MutableStateFlow<Boolean>
) {

    /**
     * Both fetcher and scope must be assigned before fetchFilterValueMeta is called. Reading an
     * unassigned lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var fetcher: FilterFieldValueFetcher
    private lateinit var scope: CoroutineScope

    // Fetches the values of one dynamic filter field and writes the result into the fields
    // state and, while filter search is on, into the search fields state as well.
    fun fetchFilterValueMeta(fieldId: String, url: String, uiType: Int, moduleApi: String, index: Int){
        // This is read before launch, so the flag at call time decides whether the search state is
        // rebuilt, even if search is toggled while the fetch is in flight.
        val isSearchOn = _isFilterSearchOn.value
        scope.launch {
            // Throws ClassCastException inside the coroutine if the group at index is not in the
            // Data state. The group is read before the fetch suspends, so the list written at the
            // end is built from this earlier snapshot, not from whatever the state holds when the
            // fetch returns.
            val group1 = getFieldsState(index) as FilterFieldState.Data
            val fields = group1.fields.fields
            val copy = ArrayList<FieldMeta>()
            // This is null when fieldId has no entry in allowedValuesFilterKey. It is passed to
            // the fetcher unchanged.
            val allowedValueKeyMeta = allowedValuesFilterKey[fieldId]
            val filedValueResponseState = fetcher.fetchFieldValue(url, uiType, moduleApi, allowedValueKeyMeta)
            when(filedValueResponseState){
                FiledValueResponseState.Idle -> {
                    // nothing
                }
                FiledValueResponseState.Loading -> {
                    // ignore
                }
                FiledValueResponseState.Empty -> {
                    if (isSearchOn){
                        // The search state at index must also be in the Data state, or the cast
                        // throws just as it does for the fields state.
                        val group2 = getSearchFieldsState(index) as FilterFieldState.Data
                        val copy2 = ArrayList<FieldMeta>()
                        group2.fields.fields.forEach { field ->
                            if (field.id == fieldId) {
                                // Only fields whose id matches fieldId are changed, and every
                                // field sharing that id is handled the same way. Static field
                                // types are kept as they are. A matching field whose type none of
                                // these branches covers is not added, so it drops out of the
                                // rebuilt list.
                                when (field) {
                                    is AllowedValuesFieldType -> copy2.add(field)
                                    is MultiTextTypeFieldMeta -> copy2.add(field)
                                    is TextTypeFieldMeta -> copy2.add(field)
                                    is TimeZoneField.TimeSelectionFieldMeta -> copy2.add(field)
                                    is TimeZoneField.DateSelectionFieldMeta -> copy2.add(field)
                                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> copy2.add(field)
                                    is PickListField -> copy2.add(field)
                                    is DynamicAllowedValueList -> {
                                        // Without a value search the fetch was for the full list,
                                        // so both the searched and the unsearched values become
                                        // Empty.
                                        if (!field.isValueSearchOn) {
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Empty,
                                                    fetchedValue = FieldValueResponseState.Empty
                                                )
                                            )
                                        } else {
                                            // During a value search, an empty result becomes Data
                                            // with no values rather than Empty. fetchedValue, the
                                            // unsearched list, is kept as it was.
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                        allowedVales = arrayListOf()
                                                    ))
                                                )
                                            )
                                        }
                                    }
                                    is DynamicPickList -> {
                                        if (!field.isValueSearchOn) {
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Empty,
                                                    fetchedValue = FieldValueResponseState.Empty
                                                )
                                            )
                                        } else {
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                        allowedVales = arrayListOf()
                                                    ))
                                                )
                                            )
                                        }
                                    }
                                }
                            }else{
                                copy2.add(field)
                            }
                        }
                        // The search list is replaced as a whole with allowAdditionalData set to
                        // true. It is only written when search was on at call time.
                        setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(
                            allowAdditionalData = true, fields = copy2)))
                    }
                    // The same rules as for the search list apply here to the fields snapshot read
                    // at the start.
                    fields.forEach {field ->
                        if (fieldId == field.id) {
                            when(field){
                                is AllowedValuesFieldType -> copy.add(field)
                                is MultiTextTypeFieldMeta -> copy.add(field)
                                is TextTypeFieldMeta -> copy.add(field)
                                is TimeZoneField.TimeSelectionFieldMeta -> copy.add(field)
                                is TimeZoneField.DateSelectionFieldMeta -> copy.add(field)
                                is TimeZoneField.DateAndTimeSelectionFieldMeta -> copy.add(field)
                                is PickListField -> copy.add(field)
                                is DynamicAllowedValueList -> {
                                    if (!field.isValueSearchOn) {
                                        copy.add(
                                            field.copy(
                                                fetchSearchedValue = FieldValueResponseState.Empty,
                                                fetchedValue = FieldValueResponseState.Empty
                                            )
                                        )
                                    }else{
                                        copy.add(
                                            field.copy(
                                                fetchSearchedValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                    allowedVales = arrayListOf()
                                                ))
                                            )
                                        )
                                    }
                                }
                                is DynamicPickList -> {
                                    if (!field.isValueSearchOn) {
                                        copy.add(
                                            field.copy(
                                                fetchSearchedValue = FieldValueResponseState.Empty,
                                                fetchedValue = FieldValueResponseState.Empty
                                            )
                                        )
                                    }else{
                                        copy.add(
                                            field.copy(
                                                fetchSearchedValue = FieldValueResponseState.Data(ListFieldValueState.AllowedValueList(
                                                    allowedVales = arrayListOf()
                                                ))
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            copy.add(field)
                        }
                    }
                }
                is FiledValueResponseState.Success -> {
                    if (isSearchOn){
                        val group2 = getSearchFieldsState(index) as FilterFieldState.Data
                        val copy2 = ArrayList<FieldMeta>()
                        group2.fields.fields.forEach { field ->
                            if (field.id == fieldId) {
                                when (field) {
                                    is AllowedValuesFieldType -> copy2.add(field)
                                    is MultiTextTypeFieldMeta -> copy2.add(field)
                                    is TextTypeFieldMeta -> copy2.add(field)
                                    is TimeZoneField.TimeSelectionFieldMeta -> copy2.add(field)
                                    is TimeZoneField.DateSelectionFieldMeta -> copy2.add(field)
                                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> copy2.add(field)
                                    is PickListField -> copy2.add(field)
                                    is DynamicAllowedValueList -> {
                                        // The fetched values are merged with what this field
                                        // already holds rather than replacing it outright. The
                                        // search list and the fields list each merge against their
                                        // own copy of the field, so the two results can differ.
                                        val values = mergeFetchedDynamicValues(
                                            existingField = field,
                                            fetchedValues = filedValueResponseState.values
                                        )
                                        // A search result updates only fetchSearchedValue, so the
                                        // unsearched values in fetchedValue survive until the
                                        // search ends.
                                        if (field.isValueSearchOn) {
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }else{
                                            // Without a search, the result fills both states, so
                                            // the searched values start out equal to the full
                                            // list.
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Data(
                                                        value = values
                                                    ),
                                                    fetchedValue = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }
                                    }
                                    is DynamicPickList -> {
                                        val values = mergeFetchedDynamicValues(
                                            existingField = field,
                                            fetchedValues = filedValueResponseState.values
                                        )
                                        if (field.isValueSearchOn) {
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }else{
                                            copy2.add(
                                                field.copy(
                                                    fetchSearchedValue = FieldValueResponseState.Data(
                                                        value = values
                                                    ),
                                                    fetchedValue = FieldValueResponseState.Data(
                                                        value = values
                                                    )
                                                )
                                            )
                                        }
                                    }
                                }
                            }else{
                                copy2.add(field)
                            }
                        }
                        setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(
                            allowAdditionalData = true, fields = copy2)))
                    }
                    fields.forEach {field ->
                        if (fieldId == field.id) {
                            when(field){
                                is AllowedValuesFieldType -> copy.add(field)
                                is MultiTextTypeFieldMeta -> copy.add(field)
                                is TextTypeFieldMeta -> copy.add(field)
                                is TimeZoneField.TimeSelectionFieldMeta -> copy.add(field)
                                is TimeZoneField.DateSelectionFieldMeta -> copy.add(field)
                                is TimeZoneField.DateAndTimeSelectionFieldMeta -> copy.add(field)
                                is PickListField -> copy.add(field)
                                is DynamicAllowedValueList -> {
                                    val values = mergeFetchedDynamicValues(
                                        existingField = field,
                                        fetchedValues = filedValueResponseState.values
                                    )
                                    if(field.isValueSearchOn) {
                                        copy.add(
                                            field.copy(
                                                fetchSearchedValue = FieldValueResponseState.Data(
                                                    value = values
                                                )
                                            )
                                        )
                                    }else{
                                        copy.add(field.copy(
                                            fetchSearchedValue = FieldValueResponseState.Data(
                                                value = values
                                            ),
                                            fetchedValue = FieldValueResponseState.Data(
                                                value = values
                                            )
                                        ))
                                    }
                                }
                                is DynamicPickList -> {
                                    val values = mergeFetchedDynamicValues(
                                        existingField = field,
                                        fetchedValues = filedValueResponseState.values
                                    )
                                    if(field.isValueSearchOn) {
                                        copy.add(
                                            field.copy(
                                                fetchSearchedValue = FieldValueResponseState.Data(
                                                    value = values
                                                )
                                            )
                                        )
                                    }else{
                                        copy.add(field.copy(
                                            fetchSearchedValue = FieldValueResponseState.Data(
                                                value = values
                                            ),
                                            fetchedValue = FieldValueResponseState.Data(
                                                value = values
                                            )
                                        ))
                                    }
                                }
                            }
                        } else {
                            copy.add(field)
                        }
                    }
                }
                is FiledValueResponseState.Error -> {
                    if(isSearchOn) {
                        val group2 = getSearchFieldsState(index) as FilterFieldState.Data
                        val copy2 = ArrayList<FieldMeta>()
                        group2.fields.fields.forEach { field ->
                            if (field.id == fieldId) {
                                when (field) {
                                    is AllowedValuesFieldType -> copy2.add(field)
                                    is MultiTextTypeFieldMeta -> copy2.add(field)
                                    is TextTypeFieldMeta -> copy2.add(field)
                                    is TimeZoneField.TimeSelectionFieldMeta -> copy2.add(field)
                                    is TimeZoneField.DateSelectionFieldMeta -> copy2.add(field)
                                    is TimeZoneField.DateAndTimeSelectionFieldMeta -> copy2.add(field)
                                    is PickListField -> copy2.add(field)
                                    is DynamicAllowedValueList -> {
                                        // On failure only the unsearched fetch records the error,
                                        // in fetchedValue, with both the message and the code.
                                        // fetchSearchedValue keeps its previous state.
                                        if (!field.isValueSearchOn) {
                                            copy2.add(
                                                field.copy(
                                                    fetchedValue =
                                                    FieldValueResponseState.Error(
                                                        errorMessage = filedValueResponseState
                                                            .error,
                                                        errorCode = filedValueResponseState
                                                            .errorCode
                                                    )
                                                )
                                            )
                                        } else {
                                            // A failed value search leaves the field unchanged, so
                                            // earlier search results stay in place.
                                            copy2.add(field)
                                        }
                                    }
                                    is DynamicPickList -> {
                                        if (!field.isValueSearchOn) {
                                            copy2.add(
                                                field.copy(
                                                    fetchedValue =
                                                    FieldValueResponseState.Error(
                                                        errorMessage = filedValueResponseState
                                                            .error,
                                                        errorCode = filedValueResponseState
                                                            .errorCode
                                                    )
                                                )
                                            )
                                        } else {
                                            copy2.add(field)
                                        }
                                    }
                                }
                            }else{
                                copy2.add(field)
                            }
                        }
                        setSearchFieldsState(index, FilterFieldState.Data(FieldWrapperMeta(
                            allowAdditionalData = true, fields = copy2)))
                    }
                    fields.forEach {field ->
                        if (fieldId == field.id) {
                            when(field){
                                is AllowedValuesFieldType -> copy.add(field)
                                is MultiTextTypeFieldMeta -> copy.add(field)
                                is TextTypeFieldMeta -> copy.add(field)
                                is TimeZoneField.TimeSelectionFieldMeta -> copy.add(field)
                                is TimeZoneField.DateSelectionFieldMeta -> copy.add(field)
                                is TimeZoneField.DateAndTimeSelectionFieldMeta -> copy.add(field)
                                is PickListField -> copy.add(field)
                                is DynamicAllowedValueList -> {
                                    // This mirrors the search list: a failing value search leaves
                                    // the field as it was, and otherwise only fetchedValue takes
                                    // the error.
                                    if(field.isValueSearchOn){
                                        copy.add(field)
                                    }else {
                                        copy.add(
                                            field.copy(
                                                fetchedValue =
                                                FieldValueResponseState.Error(errorMessage =
                                                filedValueResponseState.error,
                                                    errorCode = filedValueResponseState.errorCode)
                                            )
                                        )
                                    }
                                }
                                is DynamicPickList -> {
                                    if(field.isValueSearchOn){
                                        copy.add(field)
                                    }else {
                                        copy.add(
                                            field.copy(
                                                fetchedValue =
                                                FieldValueResponseState.Error(errorMessage =
                                                filedValueResponseState.error,
                                                    errorCode = filedValueResponseState.errorCode)
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            copy.add(field)
                        }
                    }
                }
            }
            // This runs for every outcome and always after the search list has been written.
            // allowAdditionalData is set to true whatever it held before.
            setFieldsState(
                index,
                FilterFieldState.Data(FieldWrapperMeta(allowAdditionalData = true,
                    fields = copy))
            )
        }
    }
}
