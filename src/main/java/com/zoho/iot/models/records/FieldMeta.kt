/*
 * Models every kind of filter field as an immutable data class under the sealed FieldMeta
 * interface, so a when over a field can cover text, multi-line text, date and time, fixed list and
 * dynamic list fields exhaustively. All types share the same ten members: identity, ticked state,
 * operators, whether the value area is open, validation text and search text. Each type then adds
 * the value it holds: a text value, start and end values for the time types, a list of selectable
 * values, or a load state for lists read from a url. Every property is a val, so a change means
 * copying a field with new values.
 */
package com.zoho.iot.models.records

import com.zoho.iot.filter.FilterFieldActionState
import records.FilterSelectionValueState
import records.filter.FieldValueEnableState
import records.filter.ZIotTextFieldKeyboardOptionType

/**
 * One field of the filter sheet. Every field carries its operators ([comparator]), whether it is
 * ticked ([fieldActionState]), whether its value area is open and its validation text; each
 * subtype adds the value it holds.
 */
sealed interface FieldMeta {
    /**
     * id identifies the field and label is the text shown for it; apiName is a separate name that
     * can differ from id.
     */
    val id: String
    val label: String
    val apiName: String
    /**
     * Every type defaults this to null, so a newly built field carries no action state.
     */
    val fieldActionState: FilterFieldActionState?
    val selected: Boolean
    /**
     * The field's operators, empty by default; the shown field lists create exactly one of them
     * with isSelected true.
     */
    val comparator: List<ComparatorMeta>
    /**
     * These four default to ENABLE, false, empty and empty in every type, so a field built from
     * just id, label and apiName starts enabled and collapsed, with no error text and no search.
     */
    val valueEnableState: FieldValueEnableState
    val isValueExpanded: Boolean
    val errorText: String
    val searchValue: String
}

/** A fixed list of values, ticked in the sheet. */
data class AllowedValuesFieldType(
    override val id: String,
    override val label: String,
    override val apiName: String,
    override val fieldActionState: FilterFieldActionState? = null,
    override val selected: Boolean = false,
    override val comparator: List<ComparatorMeta> = emptyList(),
    override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
    override val isValueExpanded: Boolean = false,
    override val errorText: String = "",
    override val searchValue: String = "",
    val fieldValue: ListFieldValueState.AllowedValueList = ListFieldValueState.AllowedValueList(emptyList()),
    val searchingValues: ListFieldValueState.AllowedValueList = ListFieldValueState.AllowedValueList(emptyList()),
    val isSingleSelect: Boolean = false,
    val isValueSearchOn: Boolean = false,
    val allowedValueSearch: Boolean = false,
    val selectedValue: FilterSelectionValueState = FilterSelectionValueState.IDLE,
    val hasAtLeastOneSelection: Boolean = false,
) : FieldMeta

/** A fixed pick list. */
data class PickListField(
    override val id: String,
    override val label: String,
    override val apiName: String,
    override val fieldActionState: FilterFieldActionState? = null,
    override val selected: Boolean = false,
    override val comparator: List<ComparatorMeta> = emptyList(),
    override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
    override val isValueExpanded: Boolean = false,
    override val errorText: String = "",
    override val searchValue: String = "",
    val fieldValue: ListFieldValueState.SimplePickList = ListFieldValueState.SimplePickList(emptyList()),
    val searchingValues: ListFieldValueState.SimplePickList = ListFieldValueState.SimplePickList(emptyList()),
    val isValueSearchOn: Boolean = false,
    val allowedValueSearch: Boolean = false,
    val selectedValue: FilterSelectionValueState = FilterSelectionValueState.IDLE,
    val hasAtLeastOneSelection: Boolean = false,
) : FieldMeta

/** The two lists whose values are loaded from a url, which Apply sends alike. */
sealed interface DynamicValueList : FieldMeta {
    /**
     * Both dynamic types expose their values as a load state over an allowed-value list and
     * default it to Idle. Code can therefore read either one's values through this interface
     * without telling them apart.
     */
    val fieldValue: FieldValueResponseState<ListFieldValueState.AllowedValueList>
}

/** Values loaded from [url] through the FilterFieldValueFetcher. */
data class DynamicAllowedValueList(
    override val id: String,
    override val label: String,
    override val apiName: String,
    override val fieldActionState: FilterFieldActionState? = null,
    override val selected: Boolean = false,
    override val comparator: List<ComparatorMeta> = emptyList(),
    override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
    override val isValueExpanded: Boolean = false,
    override val errorText: String = "",
    override val searchValue: String = "",
    override val fieldValue: FieldValueResponseState<ListFieldValueState.AllowedValueList> = FieldValueResponseState.Idle,
    val searchingValues: FieldValueResponseState<ListFieldValueState.AllowedValueList> = FieldValueResponseState.Idle,
    val isValueSearchOn: Boolean = false,
    val allowedValueSearch: Boolean = false,
    val selectedValue: FilterSelectionValueState = FilterSelectionValueState.IDLE,
    val uiType: Int = 0,
    val moduleApiName: String = "",
    val url: String = "",
    val hasAtLeastOneSelection: Boolean = false,
    val importFieldValue: Boolean = false,
    val showDoneBtn: Boolean = false,
) : DynamicValueList

/** A pick list whose values are loaded from [url], held as allowed values. */
data class DynamicPickList(
    override val id: String,
    override val label: String,
    override val apiName: String,
    override val fieldActionState: FilterFieldActionState? = null,
    override val selected: Boolean = false,
    override val comparator: List<ComparatorMeta> = emptyList(),
    override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
    override val isValueExpanded: Boolean = false,
    override val errorText: String = "",
    override val searchValue: String = "",
    override val fieldValue: FieldValueResponseState<ListFieldValueState.AllowedValueList> = FieldValueResponseState.Idle,
    val searchingValues: FieldValueResponseState<ListFieldValueState.AllowedValueList> = FieldValueResponseState.Idle,
    val isValueSearchOn: Boolean = false,
    val selectedValue: FilterSelectionValueState = FilterSelectionValueState.IDLE,
    val uiType: Int = 0,
    val moduleApiName: String = "",
    val url: String = "",
    val importFieldValue: Boolean = false,
    val showDoneBtn: Boolean = false,
) : DynamicValueList

/**
 * A single-line text field. Its value is a TextFieldValue that starts empty, inputType picks the
 * keyboard option with TEXT as the default, and length stays null unless it is given.
 */
data class TextTypeFieldMeta(
    override val id: String,
    override val label: String,
    override val apiName: String,
    override val fieldActionState: FilterFieldActionState? = null,
    override val selected: Boolean = false,
    override val comparator: List<ComparatorMeta> = emptyList(),
    override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
    override val isValueExpanded: Boolean = false,
    override val errorText: String = "",
    override val searchValue: String = "",
    val fieldValue: FieldValueState.TextFieldValue = FieldValueState.TextFieldValue(""),
    val inputType: ZIotTextFieldKeyboardOptionType = ZIotTextFieldKeyboardOptionType.TEXT,
    val length: Int? = null,
) : FieldMeta

/**
 * Has the same members and defaults as TextTypeFieldMeta; only the type differs, which lets code
 * that handles fields treat multi-line text apart from single-line text.
 */
data class MultiTextTypeFieldMeta(
    override val id: String,
    override val label: String,
    override val apiName: String,
    override val fieldActionState: FilterFieldActionState? = null,
    override val selected: Boolean = false,
    override val comparator: List<ComparatorMeta> = emptyList(),
    override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
    override val isValueExpanded: Boolean = false,
    override val errorText: String = "",
    override val searchValue: String = "",
    val fieldValue: FieldValueState.TextFieldValue = FieldValueState.TextFieldValue(""),
    val inputType: ZIotTextFieldKeyboardOptionType = ZIotTextFieldKeyboardOptionType.TEXT,
    val length: Int? = null,
) : FieldMeta

/** The date, time and date-time fields. Each holds a start value and, for Between, an end value. */
sealed interface TimeZoneField : FieldMeta {

    /**
     * A date field. fieldValue holds the start text and endDate holds the end text for Between;
     * timeMilli and endTimeMilli hold matching numbers and default to 0, while
     * formatedDisplayValue and guideText default to empty.
     */
    data class DateSelectionFieldMeta(
        override val id: String,
        override val label: String,
        override val apiName: String,
        override val fieldActionState: FilterFieldActionState? = null,
        override val selected: Boolean = false,
        override val comparator: List<ComparatorMeta> = emptyList(),
        override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
        override val isValueExpanded: Boolean = false,
        override val errorText: String = "",
        override val searchValue: String = "",
        val fieldValue: TextValueState.SimpleTextValue = TextValueState.SimpleTextValue(""),
        val endDate: TextValueState.SimpleTextValue = TextValueState.SimpleTextValue(""),
        val timeMilli: Long = 0L,
        val endTimeMilli: Long = 0L,
        val formatedDisplayValue: String = "",
        val guideText: String = "",
    ) : TimeZoneField

    /**
     * A time field. fieldValue and endTime hold the start and end text, and hour and min hold a
     * time as numbers, both 0 by default.
     */
    data class TimeSelectionFieldMeta(
        override val id: String,
        override val label: String,
        override val apiName: String,
        override val fieldActionState: FilterFieldActionState? = null,
        override val selected: Boolean = false,
        override val comparator: List<ComparatorMeta> = emptyList(),
        override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
        override val isValueExpanded: Boolean = false,
        override val errorText: String = "",
        override val searchValue: String = "",
        val fieldValue: TextValueState.SimpleTextValue = TextValueState.SimpleTextValue(""),
        val endTime: TextValueState.SimpleTextValue = TextValueState.SimpleTextValue(""),
        val hour: Int = 0,
        val min: Int = 0,
    ) : TimeZoneField

    /**
     * A date-and-time field. fieldValue and endDateAndTime hold the start and end text,
     * dateAndTime and formatedDisplayValue are further text forms that default to empty, and hour
     * and min default to 0.
     */
    data class DateAndTimeSelectionFieldMeta(
        override val id: String,
        override val label: String,
        override val apiName: String,
        override val fieldActionState: FilterFieldActionState? = null,
        override val selected: Boolean = false,
        override val comparator: List<ComparatorMeta> = emptyList(),
        override val valueEnableState: FieldValueEnableState = FieldValueEnableState.ENABLE,
        override val isValueExpanded: Boolean = false,
        override val errorText: String = "",
        override val searchValue: String = "",
        val fieldValue: TextValueState.SimpleTextValue = TextValueState.SimpleTextValue(""),
        val endDateAndTime: TextValueState.SimpleTextValue = TextValueState.SimpleTextValue(""),
        val dateAndTime: String = "",
        val formatedDisplayValue: String = "",
        val hour: Int = 0,
        val min: Int = 0,
        val guideText: String = "",
    ) : TimeZoneField
}
