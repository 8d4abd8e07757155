/*
 * Whether the calendar sheet is visible. In Show, timePickerSelectionState is true for the start
 * value.
 */
package com.zoho.iot.filter.data.local

/** Whether the calendar sheet is shown, and for which field and which end of the range. */
sealed class DateAndTimePickerUiState {
    data object Hidden : DateAndTimePickerUiState()
    data class Show(val fieldId: String, val timePickerSelectionState: Boolean) : DateAndTimePickerUiState()
}
