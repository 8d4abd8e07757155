package records.filter

import androidx.compose.runtime.MutableState
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta

// Top-level helpers for the field value wrapper view: small state readers and writers
// and the callbacks that forward selection and search events from field metadata.

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun firstFlagSelectedTrue(
    callback: (Boolean) -> Unit,
    selectedState: MutableState<Boolean>
): Unit {
    // The state is written before the callback runs, so the callback already sees the updated
    // value.
    writeFirstFlag(selectedState, true)
    callback(true)
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun secondFlagSelectedFalse(
    callback: (Boolean) -> Unit,
    selectedState: MutableState<Boolean>
): Unit {
    // The state becomes true here even though the callback is passed false, so reading the state
    // afterwards cannot tell this path from the true ones.
    writeSecondFlag(selectedState, true)
    callback(false)
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun thirdFlagSelectedTrue(
    callback: (Boolean) -> Unit,
    selectedState: MutableState<Boolean>
): Unit {
    writeThirdFlag(selectedState, true)
    callback(true)
}

/**
 * The field must be a DynamicAllowedValueList; the cast throws ClassCastException for any other
 * FieldMeta.
 */
private fun onAllowedValueSelected(
    callback: (String, Boolean, SelectableAllowedValue) -> Unit,
    field: FieldMeta,
    checked: Boolean,
    value: SelectableAllowedValue
): Unit = callback((field as DynamicAllowedValueList).id, checked, value)

private fun onAllowedValueSearch(
    callback: (String, String, Boolean) -> Unit,
    field: FieldMeta,
    searchText: String,
    loadMore: Boolean
): Unit = callback((field as DynamicAllowedValueList).id, searchText, loadMore)

/**
 * Requires a DynamicPickList; any other field type makes the cast throw.
 */
private fun onPickListValueSelected(
    callback: (String, Boolean, SelectableAllowedValue) -> Unit,
    field: FieldMeta,
    checked: Boolean,
    value: SelectableAllowedValue
): Unit = callback((field as DynamicPickList).id, checked, value)

private fun onPickListSearch(
    callback: (String, String, Boolean) -> Unit,
    field: FieldMeta,
    searchText: String,
    loadMore: Boolean
): Unit = callback((field as DynamicPickList).id, searchText, loadMore)

/**
 * Accepts only PickListField, unlike the DynamicPickList search above.
 */
private fun onPickFieldSearch(
    callback: (String, String, Boolean) -> Unit,
    field: FieldMeta,
    searchText: String,
    loadMore: Boolean
): Unit = callback((field as PickListField).id, searchText, loadMore)

/**
 * Throws ClassCastException unless the field is a TextTypeFieldMeta.
 */
private fun onTextValueChanged(
    callback: (String, String) -> Unit,
    field: FieldMeta,
    value: String
): Unit = callback((field as TextTypeFieldMeta).id, value)

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
