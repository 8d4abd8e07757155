/*
 * Draws the value pickers of allowed-value and pick-list filter fields. The two multi-choice
 * pickers map their own item types onto SearchableValueList through name and isSelected lambdas,
 * so the search box, done tick, list and empty row behave alike for both; the single-choice picker
 * draws radio rows. Every picker shows only the comparator's name when the value is disabled. The
 * pickers keep no selection: the caller holds the lists, swaps in search hits when onSearch
 * reports a search, and updates each item's flags after a selection is reported.
 */
package records.filter.pickers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zoho.iot.R
import com.zoho.iot.deviceList.views.ui.theme.Gray11
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.SelectableAllowedValue
import records.FilterSelectionValueState
import records.SearchFieldValueComposable
import records.filter.FieldValueEnableState

/**
 * One-choice picker of an allowed-value field: a radio row per value; picking one reports it as
 * selected.
 */
@Composable
fun ZIotSinglePickerView(
    allowedValues: List<SelectableAllowedValue>,
    onValueSelected: (Boolean, SelectableAllowedValue) -> Unit,
    selectedValues: FilterSelectionValueState,
    valueEnable: FieldValueEnableState,
    comparator: Pair<String, String>,
    onToggle: () -> Unit
) {
    // DISABLE replaces the whole list with the comparator row; values are neither shown nor
    // reported.
    when (valueEnable) {
        FieldValueEnableState.ENABLE -> Column(modifier = Modifier.fillMaxWidth()) {
            // Every row and its radio button report true, so picking never reports a deselect. A
            // value shows selected while isChecked or isSelected holds, which leaves clearing the
            // previous choice to the caller.
            allowedValues.forEach { value ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onValueSelected(true, value) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = value.isChecked || value.isSelected, onClick = { onValueSelected(true, value) })
                    Text(value.allowedValue.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }

        FieldValueEnableState.DISABLE -> DisabledValueRow(comparator)
    }
}

/**
 * Multi-choice picker of an allowed-value field with a local search: while a search is on, the
 * search hits are listed instead of all values. A row is ticked while checked (picked, pending)
 * or selected (kept). The tick reports that picking is done.
 */
@Composable
fun ZFilterAllowedValuePickerView(
    onToggle: () -> Unit,
    parentID: String,
    allowedValues: List<SelectableAllowedValue>,
    searchingValues: List<SelectableAllowedValue>,
    listdata: Boolean,
    onSearch: (String, Boolean) -> Unit,
    onSelectValue: (Boolean, SelectableAllowedValue) -> Unit,
    selectedValues: FilterSelectionValueState,
    isValueSearchOn: Boolean,
    valueEnable: FieldValueEnableState,
    comparator: Pair<String, String>,
    isValueExpanded: Boolean
) {
    // The prefix keeps this picker's saved search text and test tag apart from a pick-list picker
    // with the same parentID.
    SearchableValueList(
        searchFieldId = "allowed-$parentID",
        values = if (isValueSearchOn) searchingValues else allowedValues,
        name = { it.allowedValue.label },
        isSelected = { it.isChecked || it.isSelected },
        onSearch = onSearch,
        onSelect = onSelectValue,
        onDone = onToggle,
        valueEnable = valueEnable,
        comparator = comparator
    )
}

/** Multi-choice picker of a pick-list field, like [ZFilterAllowedValuePickerView]. */
@Composable
fun ZFilterPickListPickerView(
    onToggle: () -> Unit,
    parentID: String,
    picks: List<SelectablePicker>,
    listdata: Boolean,
    onSearch: (String, Boolean) -> Unit,
    onSelectValue: (Boolean, SelectablePicker) -> Unit,
    selectedValues: FilterSelectionValueState,
    searchingValues: List<SelectablePicker>,
    isValueSearchOn: Boolean,
    valueEnable: FieldValueEnableState,
    comparator: Pair<String, String>,
    onToggleAgain: () -> Unit
) {
    // Works like the allowed-value picker, with the picklist- prefix for the search box and
    // display_value as the row name; the done tick calls onToggleAgain.
    SearchableValueList(
        searchFieldId = "picklist-$parentID",
        values = if (isValueSearchOn) searchingValues else picks,
        name = { it.display_value },
        isSelected = { it.isChecked || it.isSelected },
        onSearch = onSearch,
        onSelect = onSelectValue,
        onDone = onToggleAgain,
        valueEnable = valueEnable,
        comparator = comparator
    )
}

/**
 * Shared body of both multi-choice pickers; T is read only through name and isSelected.
 */
@Composable
private fun <T> SearchableValueList(
    searchFieldId: String,
    values: List<T>,
    name: (T) -> String,
    isSelected: (T) -> Boolean,
    onSearch: (String, Boolean) -> Unit,
    onSelect: (Boolean, T) -> Unit,
    onDone: () -> Unit,
    valueEnable: FieldValueEnableState,
    comparator: Pair<String, String>
) {
    when (valueEnable) {
        FieldValueEnableState.ENABLE -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // With both children weighted, 0.8 and 0.15, the search box and the done tick
                // split the remaining width in that ratio.
                SearchFieldValueComposable(
                    modifier = Modifier.weight(0.8f),
                    fieldId = searchFieldId,
                    searchOnCallback = onSearch
                )
                IconButton(onClick = onDone, modifier = Modifier.weight(0.15f)) {
                    Icon(painterResource(R.drawable.tick), contentDescription = "Done", tint = MaterialTheme.colorScheme.onSurface)
                }
            }
            // The list grows with its items between 50dp and 150dp, then scrolls.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp, max = 150.dp)) {
                // An empty list shows the no-entry row, and items adds nothing for an empty list,
                // so the two never appear together.
                if (values.isEmpty()) item { NoRecordFound() }
                // Lists of more than 100 values use rows with no vertical padding; with 101 values
                // every row drops its 2dp padding.
                items(values) { value ->
                    MembersFieldSelectionComposable(
                        isLsView = values.size > 100,
                        populateData = AllowedValuePopulateData(value, "", name(value), isSelected(value)),
                        fieldValueSelected = onSelect
                    )
                }
            }
        }

        FieldValueEnableState.DISABLE -> DisabledValueRow(comparator)
    }
}

// The comparator's name in a grey row, for comparators that take no value.
@Composable
private fun DisabledValueRow(comparator: Pair<String, String>) {
    // The start padding falls inside the grey background because background comes before padding
    // in the chain.
    Box(
        modifier = Modifier.fillMaxWidth().height(45.dp).background(Gray11).padding(start = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(comparator.first, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium)
    }
}
