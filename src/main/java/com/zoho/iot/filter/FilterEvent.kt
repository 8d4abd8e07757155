/*
 * Every user action in the filter sheet, expressed as one sealed type so the handler can dispatch
 * on it with a single when. Most events carry the fieldId of the field they change.
 */
package com.zoho.iot.filter

import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.SelectableAllowedValue

/** What the filter sheet sends to [FilterStateManager.handleEvent]. */
sealed class FilterEvent {
    data class OnSelectionField(val isSelected: Boolean, val fieldId: String) : FilterEvent()
    data object OnPickerSelection : FilterEvent()
    /**
     * Carries the url, uiType and module API name that FilterFieldValueFetcher.fetchFieldValue
     * needs to load one field's values.
     */
    data class FetchFilterValue(val id: String, val url: String, val uiType: Int, val moduleApiName: String) : FilterEvent()
    /**
     * Static and dynamic allowed values share the SelectableAllowedValue type but arrive as
     * separate events, so the handler can tell which list to update.
     */
    data class UpdateSelectedAllowedValues(val isChecked: Boolean, val fieldId: String, val selectedVal: SelectableAllowedValue) : FilterEvent()
    data class UpdateSelectedDynamicAllowedValues(val isChecked: Boolean, val fieldId: String, val selectedVal: SelectableAllowedValue) : FilterEvent()
    /**
     * Pick-list selections carry a SelectablePicker instead of an allowed value.
     */
    data class UpdatePickListSelectedValues(val isChecked: Boolean, val fieldId: String, val selectedVal: SelectablePicker) : FilterEvent()
    /**
     * isForStartDate picks the start or the end value of a range field. enteredValue and formatted
     * are both passed on.
     */
    data class UpdateTextValue(val fieldId: String, val enteredValue: String, val isForStartDate: Boolean, val formatted: String) : FilterEvent()
    data class UpdateCheckedPickListValues(val fieldId: String) : FilterEvent()
    data class ClearFieldValue(val fieldId: String) : FilterEvent()
    /**
     * The three search events, one per kind of value list, carry the text typed so far.
     */
    data class AllowedValueSearch(val fieldId: String, val searchable: String) : FilterEvent()
    data class PickListSearch(val fieldId: String, val searchable: String) : FilterEvent()
    data class DynamicAllowedValueSearch(val fieldId: String, val searchable: String) : FilterEvent()
    /** [comparator] is the operator key, the second of the ComparatorMeta pair. */
    data class GetFieldComparator(val fieldId: String, val comparator: String) : FilterEvent()
    /** null clears every field. */
    data class ClearFilters(val fieldIds: List<String>?) : FilterEvent()
    /**
     * Carries no payload; applying works from the state the manager already holds.
     */
    data object ApplyFilters : FilterEvent()
    data class ExpandFieldValue(val fieldId: String) : FilterEvent()
    data class FieldValueSearchOff(val fieldId: String) : FilterEvent()
    data class FilterSearch(val isSearchOn: Boolean, val searchText: String) : FilterEvent()
    data class FilterOn(val isFilter: Boolean) : FilterEvent()
    data class FilterAppliedCallback(val filterApplied: Boolean) : FilterEvent()
    /** [timePickerSelectionState] is true for the start value, false for the end value. */
    data class ShowCalendarCallback(val fieldId: String, val timePickerSelectionState: Boolean) : FilterEvent()
    data object HideCalendarSheet : FilterEvent()
    /**
     * hour and min are the time chosen for fieldId.
     */
    data class GetHourMinTimePicker(val fieldId: String, val hour: Int, val min: Int) : FilterEvent()
    data object UpdatePreviouslyFilterIds : FilterEvent()
}
