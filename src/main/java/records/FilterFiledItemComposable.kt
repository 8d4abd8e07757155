/*
 * Draws one filter field row as a column: a checkbox and label, plus, while the field is selected,
 * the comparator chips, the value editor and any error text. The row keeps no state of its own;
 * everything it shows comes from fieldMeta, and every tap goes up through the callbacks. The
 * display therefore changes only when the owner sends back an updated FieldMeta. Most callbacks
 * pass straight through to ZIotFieldValueWrapperView, and only two are adapted here.
 */
package records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zoho.iot.R
import com.zoho.iot.common.ConnectionStates
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.FilterFieldActionState
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import records.filter.ZIotFieldValueWrapperView

/**
 * One field of the filter list: the tick that selects it and its label; once selected, its
 * comparators, its value editor and its error. A selected field can have its value cleared, and
 * a list field's open values can be closed.
 */
@Composable
fun FilterFiledItemComposable(
    connection: State<ConnectionStates>,
    fieldMeta: FieldMeta,
    onSelectField: (Boolean) -> Unit,
    onComparatorSelected: (String, String) -> Unit,
    fetchFilterValue: (String, String) -> Unit,
    allowedValuesFilterKey: Map<String, AllowedValueKeyMeta>,
    fetchFieldValues: Map<String, Boolean>,
    getValues: (Boolean, SelectablePicker) -> Unit,
    searchOnCallback: (String, String, Boolean) -> Unit,
    getAllowedValue: (Boolean, SelectableAllowedValue) -> Unit,
    getSimpleTextValue: (String, String) -> Unit,
    getDynamicValues: (String, Boolean, SelectableAllowedValue) -> Unit,
    expandValue: (String) -> Unit,
    showCalendarCallback: (Boolean) -> Unit,
    updateCheckedValue: () -> Unit,
    clearFieldValue: () -> Unit,
    closeFieldValues: () -> Unit,
) {
    // Both SELECTED and APPLIED count as selected, so an applied filter keeps its tick, chips and
    // editor. Any other state shows only the tick and label.
    val selected = fieldMeta.fieldActionState == FilterFieldActionState.SELECTED ||
        fieldMeta.fieldActionState == FilterFieldActionState.APPLIED
    // Only these four list-backed types can show the close-values button.
    val isListField = fieldMeta is AllowedValuesFieldType || fieldMeta is PickListField ||
        fieldMeta is DynamicAllowedValueList || fieldMeta is DynamicPickList
    // The test tag embeds the field id, so each row is found as "filter-field-<id>".
    Column(
        modifier = Modifier.fillMaxWidth().testTag("filter-field-${fieldMeta.id}").padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new checked value goes straight to onSelectField; the box redraws only once
            // fieldActionState changes.
            Checkbox(checked = selected, onCheckedChange = onSelectField)
            // weight(1f) lets the label take the remaining width, which pushes the icon buttons to
            // the row's end.
            Text(
                text = fieldMeta.label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Close appears only when the field is selected, is a list field, and has its values
            // expanded.
            if (selected && isListField && fieldMeta.isValueExpanded) {
                IconButton(onClick = closeFieldValues) {
                    Icon(painterResource(R.drawable.cheveron), contentDescription = "Close values")
                }
            }
            // The clear button is at the row's end whenever the field is selected, whatever its
            // type.
            if (selected) {
                IconButton(onClick = clearFieldValue) {
                    Icon(painterResource(R.drawable.close), contentDescription = "Clear value")
                }
            }
        }
        if (selected) {
            FlowRow(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // One chip per comparator. A tap sends the field id and the pair's second element,
                // so a pair whose second is "between" sends OperattorKey.betweenText. The first
                // element is the label, and the highlight follows comparatorMeta.isSelected.
                fieldMeta.comparator.forEach { comparatorMeta ->
                    FilterChip(
                        selected = comparatorMeta.isSelected,
                        onClick = { onComparatorSelected(fieldMeta.id, comparatorMeta.comparator.second) },
                        label = { Text(comparatorMeta.comparator.first, style = MaterialTheme.typography.labelMedium) }
                    )
                }
            }
            // The picker-change callback is a remembered no-op, so picker changes are dropped
            // here. The expand callback always sends this row's fieldMeta.id and is remembered on
            // both the handler and the id, so a new handler or field yields a new lambda.
            ZIotFieldValueWrapperView(
                connection = connection,
                modifier = Modifier,
                filterFieldMeta = fieldMeta,
                onPickerChangeCallback = remember { { _: Long, _: String -> } },
                fetchFilterValue = fetchFilterValue,
                allowedValuesFilterKey = allowedValuesFilterKey,
                fetchFieldValues = fetchFieldValues,
                getValues = getValues,
                searchOnCallback = searchOnCallback,
                getAllowedValue = getAllowedValue,
                getSimpleTextValue = getSimpleTextValue,
                getDynamicValues = getDynamicValues,
                expandValue = remember(expandValue, fieldMeta.id) { { expandValue(fieldMeta.id) } },
                showCalendarCallback = showCalendarCallback,
                updateCheckedValue = updateCheckedValue
            )
            // The error shows only under a selected field and only when its text is non-empty.
            if (fieldMeta.errorText.isNotEmpty()) {
                Text(
                    text = fieldMeta.errorText,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
