package com.zoho.iot.models.commonModel

/** One entry of a pick list; isChecked = ticked in the open picker, isSelected = kept as chosen. */
data class SelectablePicker(
    val id: String,
    val display_value: String,
    val isSelected: Boolean = false,
    val isChecked: Boolean = false,
    val isDisabled: Boolean = false,
)
