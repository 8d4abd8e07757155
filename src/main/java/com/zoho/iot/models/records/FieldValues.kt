/*
 * Holds the values that filter fields carry: operators, selectable list entries, three kinds of
 * list value, the load state of values read from a url, and text values. All are immutable, and
 * each parent is sealed, so a when over a state is exhaustive.
 */
package com.zoho.iot.models.records

import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.commonModel.User

/** An operator of a field: first = the label sent as "comparator", second = the operator key. */
data class ComparatorMeta(
    val comparator: Pair<String, String>,
    val isSelected: Boolean = false,
)

/**
 * All three members default to empty. The fetcher fills id from the record's id, and fills
 * secondary and label from the keys in AllowedValueKeyMeta.
 */
data class AllowedValue(
    val id: String = "",
    val secondary: String = "",
    val label: String = "",
)

/** isChecked = ticked in the open picker; isSelected = kept as the field's chosen value. */
data class SelectableAllowedValue(
    val allowedValue: AllowedValue,
    val isSelected: Boolean = false,
    val isChecked: Boolean = false,
    val isDisabled: Boolean = false,
)

sealed class ListFieldValueState {
    data class AllowedValueList(val allowedValues: List<SelectableAllowedValue>) : ListFieldValueState()
    data class SimplePickList(val picks: List<SelectablePicker>) : ListFieldValueState()
    data class UserListMeta(val users: List<User>) : ListFieldValueState()
}

/** The load state of a field's values. */
sealed class FieldValueResponseState<out T> {
    data object Idle : FieldValueResponseState<Nothing>()
    data object Loading : FieldValueResponseState<Nothing>()
    data object Empty : FieldValueResponseState<Nothing>()
    /**
     * Declared out T so that the states without data, typed Nothing, count as a
     * FieldValueResponseState of any list type.
     */
    data class Data<out T>(val value: T) : FieldValueResponseState<T>()
    data class Error(val error: String, val code: Int) : FieldValueResponseState<Nothing>()
}

sealed class FieldValueState {
    data class TextFieldValue(val textValue: String) : FieldValueState()
}

sealed class TextValueState {
    /** [operation] and [fieldName] are set only by screens that record which operator and field the text belongs to. */
    data class SimpleTextValue(
        val fieldValue: String,
        val operation: String = "",
        val fieldName: String = "",
    ) : TextValueState()
}
